package com.sysabex.app.ui.screens

/**
 * badge defaults to null; equality compares pay and badge.
 */
private data class Pack(
    val pay: Int,
    val badge: String? = null,
)
