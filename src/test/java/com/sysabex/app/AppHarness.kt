package com.sysabex.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.Prefs
import com.sysabex.stub.BackendStub
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity against the backend stand-in; the tests set up Prefs or the server, then launch. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = Prefs(app)
    val server get() = backend.stub
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the app and lets the splash run its course. */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.mainClock.advanceTimeBy(3_000)
    }

    /**
     * Robolectric gives each test a new Application, but AndroidX's view-model factory keeps the
     * first one in a static, and GuruViewModel would read that one's preferences.
     */
    @Before fun freshInstall() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    fun activity(): MainActivity { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }
    fun vm() = ViewModelProvider(activity())[GuruViewModel::class.java]

    /**
     * Waits for [check], running what the backend's answers posted to the main looper meanwhile and
     * letting the looper's clock (the view model's delays) run 50 ms a round.
     */
    fun until(check: () -> Boolean) = try {
        ui.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    } catch (e: Throwable) {
        println("Screen at the timeout: " + ui.onAllNodes(isRoot()).printToString()); throw e
    }
    /** Waits for [check], then lets the answers already on their way arrive. */
    fun settle(check: () -> Boolean = { true }) {
        until(check)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A view model of its own, without a screen, whose boot calls have all been answered. */
    fun booted(): GuruViewModel = GuruViewModel(app).also {
        settle { server.requests.map { r -> r.first }.containsAll(listOf("api/device", "api/track", "api/app-version")) }
    }

    fun await(text: String) = until { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun click(text: String) = ui.onNodeWithText(text).performClick()

    /** The wheel (NumberPicker) on screen whose labels start with [first] and number [count]. */
    fun wheel(first: String, count: Int): NumberPicker {
        fun find(v: View): NumberPicker? = if (v is NumberPicker && v.displayedValues?.let { it[0] == first && it.size == count } == true) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        ui.waitForIdle()
        return find(activity().window.decorView)!!
    }

    /** Turns [wheel] to [index] as a user's swipe would. */
    fun spin(wheel: NumberPicker, index: Int) {
        scenario.onActivity { shadowOf(wheel).onValueChangeListener.onValueChange(wheel, wheel.value, index) }
        ui.waitForIdle()
    }

    /** An account held by the server only. */
    fun serverAccount(phone: String = "", name: String = "", walletPaise: Long = 0, dob: String? = null) =
        BackendStub.Account(UUID.randomUUID().toString()).also {
            it.phone = phone; it.name = name; it.walletPaise = walletPaise; it.dob = dob
            server.accounts[it.token] = it
        }

    /** The same account saved on this install as well, as after an earlier sign-in. */
    fun savedAccount(phone: String = "", name: String = "Ravi", walletPaise: Long = 0, dob: String = "2000-10-14") =
        serverAccount(phone, name, walletPaise, dob).also {
            prefs.token = it.token; prefs.name = name; prefs.phone = phone; prefs.dob = dob; prefs.walletPaise = walletPaise
        }
}
