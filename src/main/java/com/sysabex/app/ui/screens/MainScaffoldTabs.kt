/*
 * Draws the content for one tab, chosen by its index, giving each screen the shared navigation
 * controller, view model or payment launcher it uses.
 */
package com.sysabex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.sysabex.app.PaymentLauncher
import com.sysabex.app.data.GuruViewModel

class MainScaffoldTabs(
    private val nav: NavController,
    private val vm: GuruViewModel,
    private val pay: PaymentLauncher,
) {
    @Composable
    operator fun invoke(index: Int) {
        // An index outside 0 to 3 matches no branch, so nothing is drawn.
        when (index) {
            0 -> HomeTab(nav)
            1 -> MatchScreen(vm = vm, nav = nav, embedded = true)
            2 -> HistoryTab(vm, nav)
            3 -> WalletContent(vm, pay)
        }
    }
}
