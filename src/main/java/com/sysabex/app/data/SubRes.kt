/*
 * Holds a subscription-create reply; every field is nullable and defaults to null.
 */
package com.sysabex.app.data

data class SubRes(val subscriptionId: String? = null, val keyId: String? = null, val error: String? = null)
