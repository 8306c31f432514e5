/*
 * Pairs a role string with its text; neither has a default.
 */
package com.sysabex.app.data

data class Msg(val role: String, val text: String)
