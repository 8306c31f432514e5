package com.sysabex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sysabex.app.PaymentLauncher
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.ui.screens.ChatScreen
import com.sysabex.app.ui.screens.ConvoViewScreen
import com.sysabex.app.ui.screens.EditDetailsScreen
import com.sysabex.app.ui.screens.LoginScreen
import com.sysabex.app.ui.screens.MainScaffold
import com.sysabex.app.ui.screens.MatchScreen
import com.sysabex.app.ui.screens.MenuScreen
import com.sysabex.app.ui.screens.OnboardingFlow
import com.sysabex.app.ui.screens.RewardScreen
import com.sysabex.app.ui.screens.SplashScreen
import com.sysabex.app.ui.screens.WalletScreen

/**
 * The app's screens by route, starting at the splash; over them the update dialog while an
 * update is offered, and a spinner while a payment is being set up or verified.
 */
@Composable
fun GuruNav(vm: GuruViewModel, pay: PaymentLauncher) {
    val nav = rememberNavController()
    val st by vm.state.collectAsState()
    Box(Modifier.fillMaxSize()) {
        NavHost(nav, startDestination = Routes.SPLASH) {
            composable(Routes.SPLASH) { SplashScreen(vm, nav) }
            composable(Routes.LOGIN) { LoginScreen(vm, nav) }
            composable(Routes.REWARD) { RewardScreen(nav) }
            composable(Routes.ONBOARDING) { OnboardingFlow(vm, nav) }
            composable(Routes.MAIN) { MainScaffold(vm, nav, pay) }
            composable(Routes.MENU) { MenuScreen(vm, nav) }
            composable(Routes.EDIT) { EditDetailsScreen(vm, nav) }
            composable(Routes.WALLET) { WalletScreen(vm, nav, pay) }
            composable(Routes.MATCH) { MatchScreen(vm, nav) }
            composable(Routes.CHAT) { ChatScreen(vm, nav, it.arguments?.getString("personaId").orEmpty(), pay) }
            composable(Routes.CONVO) { ConvoViewScreen(vm, nav, it.arguments?.getString("convoId").orEmpty()) }
        }
        st.update?.let { UpdateDialog(it, vm::dismissUpdate) }
        if (st.paymentLoading) {
            Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}
