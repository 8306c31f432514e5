package com.sysabex.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.sysabex.app.data.GuruViewModel

/**
 * Holds the state holders themselves, so onboardingAction reads values current at call time, not
 * at construction.
 */
internal class OnboardingFlowLambda7(
    private val screen: List<String>,
    private val vm: GuruViewModel,
    private val dd: MutableIntState,
    private val mm: MutableIntState,
    private val yyyy: MutableIntState,
    private val hhOpt: MutableIntState,
    private val mi: MutableIntState,
    private val pm: MutableIntState,
    private val unknownTime: MutableState<Boolean>,
    private val gender: MutableIntState,
    private val education: MutableState<String>,
    private val familyIncome: MutableState<String>,
    private val birthPlace: MutableState<String>,
    private val name: MutableState<String>,
    private val nav: NavController,
) : Function0<Unit> {
    /**
     * Passed positionally; keep this order matching onboardingAction's parameters.
     */
    override fun invoke(): Unit = onboardingAction(screen, vm, dd,
            mm, yyyy, hhOpt, mi, pm,
            unknownTime, gender, education,
            familyIncome, birthPlace, name, nav)
}
