/*
 * Holds the navigation route strings; CHAT and CONVO are patterns with a placeholder, and chat()
 * and convo() fill it to build matching concrete routes.
 */
package com.sysabex.app.ui

object Routes {
    const val MAIN = "main"
    const val CHAT = "chat/{personaId}"
    const val CONVO = "convo/{convoId}"
    const val EDIT = "edit"
    const val LOGIN = "login"
    const val MATCH = "match"
    const val MENU = "menu"
    const val ONBOARDING = "onboarding"
    const val OTP = "otp"
    const val REWARD = "reward"
    const val SPLASH = "splash"
    const val WALLET = "wallet"

    fun chat(personaId: String) = "chat/$personaId"
    fun convo(convoId: String) = "convo/$convoId"
}
