package com.sysabex.app

import com.sysabex.stub.BackendStub
import org.junit.rules.ExternalResource

/**
 * The backend stand-in the app talks to in tests: one per Robolectric sandbox, started before the
 * app's ApiClient reads its base URL, and emptied before each test. Give it the lower rule order.
 */
class BackendRule : ExternalResource() {
    val stub get() = shared

    override fun before() = shared.reset()

    companion object {
        private val shared by lazy { BackendStub().also { System.setProperty("sysabex.api", it.url) } }
    }
}
