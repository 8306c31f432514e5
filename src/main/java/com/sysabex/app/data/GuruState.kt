package com.sysabex.app.data

/**
 * Everything the screens show; GuruViewModel is its only writer. Wallet amounts are in paise.
 */
data class GuruState(
    val booted: Boolean = false,
    val token: String? = null,
    val name: String = "",
    val phone: String = "",
    val gender: String = "",
    val birth: Birth? = null,
    val walletPaise: Long = 0,
    val planExpiry: String? = null,
    val firstRecharge: Boolean = true,
    val freeUsed: Boolean = false,
    val freeSecondsLeft: Int = GuruViewModel.FREE_SECONDS,
    val needRecharge: Boolean = false,
    val selectedPersona: String = Personas.all[0].id,
    val messagesByPersona: Map<String, List<Msg>> = emptyMap(),
    val historyTimes: Map<String, Long> = emptyMap(),
    val archived: List<Convo> = emptyList(),
    val recoveredChats: List<Msg> = emptyList(),
    val sending: Boolean = false,
    val error: String? = null,
    val update: VersionRes? = null,
    val paymentLoading: Boolean = false,
)
