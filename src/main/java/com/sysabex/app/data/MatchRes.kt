/*
 * Match result where every field has a default, so ok starts false, max 36, manglik false, the
 * rest null.
 */
package com.sysabex.app.data

data class MatchRes(
    val ok: Boolean = false,
    val total: Int? = null,
    val max: Int? = 36,
    val verdict: String? = null,
    val verdictColor: String? = null,
    val kootas: List<Koota>? = null,
    val doshas: List<String>? = null,
    val manglik: Boolean? = false,
    val narrative: String? = null,
    val boyName: String? = null,
    val girlName: String? = null,
    val error: String? = null
)
