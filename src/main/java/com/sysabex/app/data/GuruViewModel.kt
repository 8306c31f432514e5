/*
 * Holds the app's single observable GuruState and keeps it in step with the Prefs store and the
 * remote api. Construction runs boot, which restores the saved profile, wallet, trial counters and
 * chat JSON, then launches an account refresh, a device trial sync, an open event and a version
 * check. Each tickMeter call spends one free second or one sixtieth of a paid minute, and send
 * appends the user message and then the model's reply bubbles to the selected persona's thread.
 * The recovery, Google and onboarding flows all store their results through applyAccount, and
 * chat-changing methods write back with persistChats after updating the state.
 */
package com.sysabex.app.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * As an AndroidViewModel, every coroutine launched here runs in viewModelScope and is cancelled
 * when the ViewModel is cleared.
 */
class GuruViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)
    private val api = ApiClient.api
    private val gson = Gson()
    /**
     * Computed on first use, which is the syncDevice and track calls at the end of boot.
     */
    private val deviceId: String by lazy { DeviceId.get(app) }

    private val _state = MutableStateFlow(GuruState())
    val state: StateFlow<GuruState> = _state.asStateFlow()

    init { boot() }

    private fun boot() {
        // Each saved blob is decoded on its own, and a parse failure or null result falls back to
        // empty, so one unreadable entry does not discard the other two.
        val saved = runCatching {
            gson.fromJson<Map<String, List<Msg>>>(prefs.chats, object : TypeToken<Map<String, List<Msg>>>() {}.type)
        }.getOrNull() ?: emptyMap()
        val savedTimes = runCatching {
            gson.fromJson<Map<String, Long>>(prefs.chatTimes, object : TypeToken<Map<String, Long>>() {}.type)
        }.getOrNull() ?: emptyMap()
        val savedArchive = runCatching {
            gson.fromJson<List<Convo>>(prefs.archived, object : TypeToken<List<Convo>>() {}.type)
        }.getOrNull() ?: emptyList<Convo>()
        _state.update {
            it.copy(
                booted = true,
                token = prefs.token, name = prefs.name, phone = prefs.phone,
                gender = prefs.gender,
                birth = Birth(prefs.name, prefs.phone, prefs.dob, prefs.tob, prefs.pob),
                walletPaise = prefs.walletPaise, planExpiry = prefs.planExpiry,
                freeUsed = prefs.freeUsed, freeSecondsLeft = prefs.freeSecs,
                messagesByPersona = saved,
                historyTimes = savedTimes,
                archived = savedArchive
            )
        }
        // The account refresh needs a saved token, but the device sync, open event and update
        // check always run.
        if (!prefs.token.isNullOrBlank()) refreshMe()
        syncDevice()
        track("app_open")
        checkUpdate()
    }

    companion object {
        const val FREE_SECONDS = 120
        /**
         * At trial end needRecharge compares the wallet against this fixed 100 paise, while paid
         * ticks compare against the selected persona's rate.
         */
        const val COST_PAISE = 100L
    }
    /** Returns the rate in paise per minute for a given persona. */
    private fun ratePaise(pid: String): Long = Personas.byId(pid).rate * 100L
    /**
     * Paid ticks since the last charge. It is neither persisted nor part of GuruState, so it
     * restarts at 0 with each new ViewModel and carries over across persona switches.
     */
    private var paidAcc = 0

    fun tickMeter() {
        val s = _state.value
        // Nothing is metered while a recharge prompt is up or a plan is active.
        if (s.needRecharge || planActive()) return
        if (!s.freeUsed) {
            val left = s.freeSecondsLeft - 1
            // With freeSecondsLeft at 1, left becomes 0 and the trial is closed locally and on the
            // server.
            if (left <= 0) {
                prefs.freeUsed = true; prefs.freeSecs = 0
                _state.update { it.copy(freeUsed = true, freeSecondsLeft = 0, needRecharge = it.walletPaise < COST_PAISE) }
                syncDevice(pushSecs = 0, pushUsed = true)   // block free trial until recharge
                track("app_trial_end")
            } else {
                prefs.freeSecs = left
                _state.update { it.copy(freeSecondsLeft = left) }
                // Pushes the remaining seconds to the server at every multiple of 15, for example
                // at 105 and 90, rather than on every tick.
                if (left % 15 == 0) syncDevice(pushSecs = left)
            }
        } else {
            // Paid time: stop when the wallet can't cover this persona's rate,
            // otherwise charge the rate once per 60 ticks.
            val rate = ratePaise(s.selectedPersona)
            // A persona with rate 5 costs 500 paise, so a wallet of 450 stops paid time before any
            // tick is counted.
            if (s.walletPaise < rate) { _state.update { it.copy(needRecharge = true) }; return }
            paidAcc++
            if (paidAcc >= 60) {
                paidAcc = 0
                // With a wallet of 1200 and a rate of 500, the first full minute leaves 700 and
                // keeps chatting open. The next leaves 200, which sets needRecharge.
                val nw = (s.walletPaise - rate).coerceAtLeast(0L)
                prefs.walletPaise = nw
                _state.update { it.copy(walletPaise = nw, needRecharge = nw < ratePaise(it.selectedPersona)) }
            }
        }
    }

    fun track(event: String) {
        // Fire-and-forget: any failure of the call is swallowed.
        viewModelScope.launch { runCatching { api.track(TrackReq(event, deviceId, _state.value.token)) } }
    }

    fun syncDevice(pushSecs: Int? = null, pushUsed: Boolean? = null) {
        viewModelScope.launch {
            // The server's trial counters replace the local ones only when the reply arrives, says
            // tracked is true and carries freeSecs.
            val r = runCatching { api.device(DeviceReq(deviceId, pushSecs, pushUsed)) }.getOrNull() ?: return@launch
            if (r.tracked != true) return@launch
            val srvSecs = r.freeSecs ?: return@launch
            // A server count of zero or less marks the trial used even if freeUsed is not true.
            val used = (r.freeUsed == true) || srvSecs <= 0
            prefs.freeSecs = srvSecs; prefs.freeUsed = used
            _state.update { it.copy(freeUsed = used, freeSecondsLeft = srvSecs) }
        }
    }

    fun checkUpdate() {
        viewModelScope.launch {
            val r = runCatching { api.appVersion() }.getOrNull() ?: return@launch
            // offer the update only for a versionCode above 13 with a download URL
            if (r.versionCode > 13 && !r.url.isNullOrBlank()) _state.update { it.copy(update = r) }
        }
    }
    fun dismissUpdate() = _state.update { it.copy(update = null) }

    /**
     * Writes all three chat blobs from the current state, and any serialization or storage failure
     * is ignored.
     */
    private fun persistChats() {
        runCatching {
            prefs.chats = gson.toJson(_state.value.messagesByPersona)
            prefs.chatTimes = gson.toJson(_state.value.historyTimes)
            prefs.archived = gson.toJson(_state.value.archived)
        }
    }

    fun isOnboarded() = prefs.onboarded

    fun currentMessages(): List<Msg> = _state.value.messagesByPersona[_state.value.selectedPersona] ?: emptyList()

    /**
     * An expiry containing 2099 counts as comp: always active and reported as 9999 days left.
     */
    fun isComp(): Boolean { val e = _state.value.planExpiry; return e != null && e.contains("2099") }
    fun planActive(): Boolean {
        val e = _state.value.planExpiry ?: return false
        // Plain string comparison against nowIso's UTC text, so it follows time order only for
        // expiries written in that same layout.
        return isComp() || e > nowIso()
    }
    fun planDaysLeft(): Int {
        val e = _state.value.planExpiry ?: return 0
        if (isComp()) return 9999
        // take(23) drops the trailing zone letter before parsing as UTC. Integer division floors,
        // so 36 hours left gives 1. A parse failure gives 0.
        return runCatching { val t = isoFmt().parse(e.take(23)) ?: return 0; ((t.time - System.currentTimeMillis()) / 86400000).toInt().coerceAtLeast(0) }.getOrDefault(0)
    }
    fun setPhone(p: String) {
        prefs.phone = p
        _state.update { it.copy(phone = p, error = null) }
    }
    fun clearError() = _state.update { it.copy(error = null) }

    fun recoverByPhone(phone: String, onResult: (Boolean) -> Unit) {
        // The phone is saved before the request, so it stays set even when recovery fails.
        prefs.phone = phone; _state.update { it.copy(phone = phone) }
        viewModelScope.launch {
            val r = runCatching { api.guest(GuestReq(birth = Birth(phone = phone), recoverOnly = true, device = deviceId)) }.getOrNull()
            // A locked device reports an error and fails without touching the account.
            if (r?.deviceLocked == true) {
                _state.update { it.copy(error = r.error ?: "This phone already has an account 🙏") }
                onResult(false); return@launch
            }
            val tok = r?.token
            // Only a returning account with a token is applied, and its server chats end up in
            // recoveredChats.
            if (r?.returning == true && !tok.isNullOrBlank()) {
                applyAccount(tok, r.walletPaise ?: 0, r.planExpiry, r.name, r.birth, r.chats)
                onResult(true)
            } else onResult(false)
        }
    }

    fun googleSignIn(idToken: String?, onDone: (Boolean, Boolean) -> Unit) {
        // onDone receives success and then whether the account already has a birth date.
        if (idToken.isNullOrBlank()) { onDone(false, false); return }
        viewModelScope.launch {
            val r = runCatching { api.googleAuth(GoogleAuthReq(idToken)) }.getOrNull()
            val tok = r?.token
            // A reply without a token fails too, and shows the server's error when it has one.
            if (r == null || tok == null) {
                _state.update { it.copy(error = r?.error ?: "Google sign-in failed") }
                onDone(false, false)
                return@launch
            }
            applyAccount(tok, r.walletPaise ?: 0, r.planExpiry, r.name, r.birth, null)
            val hasBirthDate = !r.birth?.date.isNullOrBlank()
            onDone(true, hasBirthDate)
        }
    }

    fun finishOnboarding(name: String, gender: String, dob: String, tob: String, pob: String, phone: String, onDone: () -> Unit) {
        // The profile is stored locally before any network call, so it survives a failed
        // registration.
        prefs.name = name; prefs.gender = gender; prefs.dob = dob; prefs.tob = tob; prefs.pob = pob
        if (phone.isNotBlank()) prefs.phone = phone
        // A blank phone keeps the one already in state.
        val ph = phone.ifBlank { _state.value.phone }
        val birth = Birth(name, ph, dob, tob.ifBlank { null }, pob)
        _state.update { it.copy(name = name, phone = ph, gender = gender, birth = birth) }
        viewModelScope.launch {
            // With an existing token, save the profile in place instead of
            // registering a new guest, and keep the existing token.
            val existing = _state.value.token
            if (!existing.isNullOrBlank()) {
                val pr = runCatching {
                    api.profile(ProfileReq(existing, name, dob, tob.ifBlank { null }, pob, ph))
                }.getOrNull()
                // If the profile call fails, the current wallet and plan are kept instead of being
                // cleared.
                applyAccount(
                    existing, pr?.walletPaise ?: _state.value.walletPaise, pr?.planExpiry ?: _state.value.planExpiry,
                    name, birth, null,
                )
                onDone()
                return@launch
            }

            // Guest path: register this device, then save the profile.
            val r = runCatching { api.guest(GuestReq(birth = birth, device = deviceId)) }.getOrNull()
            if (r?.deviceLocked == true) {
                _state.update { it.copy(error = r.error ?: "This phone already has an account 🙏") }
                // onDone runs on every path, and only the locked-device case sets an error.
                onDone(); return@launch
            }
            if (r?.token == null) { onDone(); return@launch }
            // The outcome of the profile save is ignored, and the account is applied either way.
            runCatching { api.profile(ProfileReq(r.token, name, dob, tob.ifBlank { null }, pob, ph)) }
            applyAccount(r.token, r.walletPaise ?: 0, r.planExpiry, name, birth, r.chats)   // restores chats returned by the server
            track("app_signup")
            onDone()
        }
    }

    private fun applyAccount(
        token: String, wallet: Long, plan: String?, name: String?,
        birth: Birth?, chats: List<Msg>?
    ) {
        // Token, wallet and plan are always overwritten, and a null plan is written as null. Name
        // and birth fields change only when supplied.
        prefs.token = token; prefs.walletPaise = wallet; prefs.planExpiry = plan
        if (!name.isNullOrBlank()) prefs.name = name
        if (birth != null) {
            prefs.dob = birth.date ?: prefs.dob
            prefs.tob = birth.time ?: prefs.tob
            prefs.pob = birth.place ?: prefs.pob
        }
        _state.update {
            it.copy(
                token = token, name = name ?: it.name,
                birth = birth ?: it.birth,
                walletPaise = wallet, planExpiry = plan,
                recoveredChats = chats ?: it.recoveredChats,
            )
        }
    }

    fun refreshMe() {
        val tok = _state.value.token ?: return
        viewModelScope.launch {
            val r = runCatching { api.me(MeReq(tok)) }.getOrNull() ?: return@launch
            // A reply carrying an error leaves wallet and plan untouched.
            if (r.error != null) return@launch
            // the server's wallet balance replaces the local one when present
            val nw = r.walletPaise ?: _state.value.walletPaise
            // Unlike the wallet, the plan expiry is always taken from the server, even when it is
            // null.
            prefs.walletPaise = nw; prefs.planExpiry = r.planExpiry
            _state.update { it.copy(walletPaise = nw, planExpiry = r.planExpiry, firstRecharge = r.firstRecharge ?: it.firstRecharge, name = r.name ?: it.name) }
        }
    }

    fun selectPersona(id: String) = _state.update { it.copy(selectedPersona = id) }
    fun dismissRecharge() = _state.update { it.copy(needRecharge = false) }
    fun setPaymentLoading(b: Boolean) = _state.update { it.copy(paymentLoading = b) }

    /** Opens a chat with a persona. If that persona has no messages, simply
     *  switch to it. If it has messages, archive its thread and land on a
     *  fresh (empty) chat for the same persona. */
    fun startChat(pid: String) {
        _state.update { s ->
            val thread = s.messagesByPersona[pid] ?: emptyList<Msg>()
            if (thread.isEmpty()) s.copy(selectedPersona = pid)
            else {
                // Archived ids take the form c_<millis>_<pid>, and the thread's last activity time
                // falls back to now.
                val convo = Convo("c_${System.currentTimeMillis()}_${pid}", pid, thread,
                                  s.historyTimes[pid] ?: System.currentTimeMillis())
                s.copy(
                    selectedPersona = pid,
                    messagesByPersona = s.messagesByPersona - pid,
                    historyTimes = s.historyTimes - pid,
                    archived = s.archived + convo,
                )
            }
        }
        persistChats()
    }

    /** Newest-first list of archived conversations plus the current
     *  non-empty thread of each persona. */
    fun historyOf(st: GuruState): List<Convo> {
        // Live threads get the id a_<pid>, which deleteConvo relies on to tell them apart from
        // archived ones. A missing time of 0 sorts them last.
        val current = st.messagesByPersona
            .filterValues { it.isNotEmpty() }
            .map { (pid, msgs) -> Convo("a_$pid", pid, msgs, st.historyTimes[pid] ?: 0L) }
        return (st.archived + current).sortedByDescending { it.at }
    }

    fun convoById(id: String): Convo? =
        historyOf(_state.value).firstOrNull { it.id == id }

    fun deleteConvo(id: String) {
        _state.update { s ->
            if (id.startsWith("a_")) {
                val pid = id.removePrefix("a_")
                s.copy(
                    messagesByPersona = s.messagesByPersona - pid,
                    historyTimes = s.historyTimes - pid,
                )
            } else {
                s.copy(archived = s.archived.filter { it.id != id })
            }
        }
        persistChats()
    }

    fun clearAllHistory() {
        _state.update { it.copy(messagesByPersona = emptyMap(), historyTimes = emptyMap(), archived = emptyList()) }
        persistChats()
    }

    fun send(text: String) {
        val st = _state.value
        val pid = st.selectedPersona
        // The sending flag allows one request at a time until every reply bubble has been shown.
        if (st.sending || text.isBlank()) return
        // Block the send once the trial is used up and the wallet can't cover
        // this persona's rate.
        if (!planActive() && st.freeUsed && st.walletPaise < ratePaise(pid)) {
            _state.update { it.copy(needRecharge = true) }; return
        }
        if (!prefs.sentFirstChat) { prefs.sentFirstChat = true; track("app_first_chat") }
        val user = Msg("user", text.trim())
        // Built from the snapshot taken at the start, so the user message is appended to the
        // thread as it was then.
        val convo = (st.messagesByPersona[pid] ?: emptyList<Msg>()) + user
        _state.update {
            it.copy(
                messagesByPersona = it.messagesByPersona + (pid to convo),
                historyTimes = it.historyTimes + (pid to System.currentTimeMillis()),
                sending = true, error = null
            )
        }
        persistChats()

        viewModelScope.launch {
            // Excludes the new message, which goes separately as message, and keeps at most 16
            // earlier ones. A 20-message thread plus the new one sends messages 5 to 20.
            val history = convo.dropLast(1).takeLast(16)
            // Birth and token come from the snapshot taken before the launch.
            val r = runCatching { api.chat(ChatReq(birth = st.birth, messages = history, message = text.trim(), token = st.token, persona = pid, deviceId = deviceId)) }
                .getOrNull() ?: ChatRes(error = "network")
            // The user message stays in the thread, and sending is cleared so the user can retry
            // after recharging.
            if (r.needRecharge == true || r.needAuth == true) {
                _state.update { it.copy(sending = false, needRecharge = true) }; return@launch
            }
            // With no reply, an error starting with BUSY picks the first fallback text. Any other
            // error, including a network failure, picks the second.
            val raw = r.reply ?: if (r.error?.startsWith("BUSY") == true) "Guru ji abhi thoda busy hain 🙏 ek minute baad try karein." else "Mujhe theek se sun nahi aaya 🙏 phir se poochho na?"
            // Show the reply as separate bubbles, each after a typing delay
            // scaled to its length.
            val parts = splitReply(raw)
            parts.forEach { part ->
                delay((part.length * 38L + 800L).coerceIn(800, 3500))
                // Appends to the current thread rather than the snapshot, so changes made during
                // the delays are kept.
                _state.update { cur ->
                    val thread = (cur.messagesByPersona[pid] ?: emptyList<Msg>()) + Msg("model", part)
                    cur.copy(messagesByPersona = cur.messagesByPersona + (pid to thread),
                             historyTimes = cur.historyTimes + (pid to System.currentTimeMillis()))
                }
                persistChats()
            }
            _state.update { it.copy(sending = false) }
            persistChats()
        }
    }

    /** Splits a reply into bubbles at its blank lines; a reply without one stays one bubble. */
    fun splitReply(raw: String): List<String> =
        raw.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(raw) }

    /**
     * A null balance or expiry keeps the current value instead of clearing it.
     */
    fun onWalletTopUp(walletPaise: Long?, planExpiry: String?) {
        track("app_pay_done")
        _state.update {
            val nw = walletPaise ?: it.walletPaise
            // These writes sit inside the update lambda, so a retried update repeats them with the
            // same values.
            prefs.walletPaise = nw
            if (planExpiry != null) prefs.planExpiry = planExpiry
            // A verified top-up was the first recharge if none came before: the doubling is used.
            it.copy(walletPaise = nw, planExpiry = planExpiry ?: it.planExpiry, needRecharge = false, firstRecharge = false)
        }
    }

    /**
     * Clears every stored value and replaces the state, dropping in-memory chats as well. The lazy
     * deviceId keeps its value.
     */
    fun logout() { prefs.clear(); _state.value = GuruState(booted = true) }

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between coroutines.
     */
    private fun isoFmt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun nowIso() = isoFmt().format(Date()) + "Z"
}
