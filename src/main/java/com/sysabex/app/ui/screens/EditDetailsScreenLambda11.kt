package com.sysabex.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.sysabex.app.data.GuruViewModel

/**
 * Captures the state holders, not their values, so each call hands editDetailsAction whatever they
 * hold at that moment.
 */
internal class EditDetailsScreenLambda11(
    private val screen: List<String>,
    private val vm: GuruViewModel,
    private val name: MutableState<String>,
    private val dd: MutableIntState,
    private val mm: MutableIntState,
    private val yyyy: MutableIntState,
    private val hhOpt: MutableIntState,
    private val mi: MutableIntState,
    private val pm: MutableState<Boolean>,
    private val unknownTime: MutableIntState,
    private val birthPlace: MutableState<String>,
    private val education: MutableState<String>,
    private val familyIncome: MutableState<String>,
    private val loc: MutableState<Location?>,
    private val nav: NavController,
) : Function0<Unit> {
    /**
     * Arguments are positional, so this order must stay in step with editDetailsAction's parameter
     * list.
     */
    override fun invoke(): Unit = editDetailsAction(screen, vm, name,
            dd, mm, yyyy, hhOpt, mi,
            pm, unknownTime, birthPlace,
            education, familyIncome, loc, nav)
}
