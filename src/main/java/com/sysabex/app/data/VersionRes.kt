package com.sysabex.app.data

/**
 * Latest app version offered by the server; versionCode 0 means none.
 */
data class VersionRes(
    val versionCode: Int = 0,
    val versionName: String? = null,
    val url: String? = null,
    val notes: String? = null,
    val mandatory: Boolean? = false,
)
