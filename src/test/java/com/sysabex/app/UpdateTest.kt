/*
 * Tests the in-app update flow. offer writes update.* settings into the stub, and the app reads
 * them at boot to show the update dialog. "Update now" first asks for the right to install unknown
 * apps. Once that right is granted, it downloads the APK with AppUpdater.download into cacheDir
 * and opens the installer through a FileProvider URI. started() polls Robolectric's queue of
 * started activities for a given action.
 */
package com.sysabex.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import com.sysabex.app.data.AppUpdater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppHarness() {
    /**
     * A 200_000-byte repeating pattern, so the downloaded copy can be compared byte for byte.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    /**
     * The default path is evaluated on each call and makes a new temp file holding apk; passing
     * null leaves any earlier update.apk setting in place.
     */
    private fun offer(code: Int, apkPath: String? = File.createTempFile("update", ".apk").apply { writeBytes(apk) }.path, mandatory: Boolean = false) {
        server.settings.putAll(mapOf("update.versionCode" to "$code", "update.versionName" to "1.4",
            "update.notes" to "Faster chats", "update.mandatory" to "$mandatory"))
        apkPath?.let { server.settings["update.apk"] = it }
    }

    private fun started(action: String): Intent {
        var intent: Intent? = null
        // Each read takes an intent off the queue, so other started activities are skipped.
        until { intent = shadowOf(app).nextStartedActivity; intent?.action == action }
        return intent!!
    }

    @Test fun anOfferedUpdateAsksForInstallRightsThenDownloadsAndOpensTheInstaller() {
        offer(14)
        // Without install rights, the first tap opens the settings screen for this package.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        listOf("Update available", "Version 1.4", "Faster chats").forEach { await(it) }
        click("Update now")
        assertEquals(Uri.parse("package:com.sysabex.app"), started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).data)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Update now")
        val install = started(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The cached file is exposed under the provider's updates path.
        assertEquals("content://com.sysabex.app.fileprovider/updates/update.apk", install.data.toString())
        // The installer needs the read grant to open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The whole file was copied into cacheDir as update.apk.
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
    }

    @Test fun aFailedDownloadOffersToTryAgainAndOnlyAnOptionalUpdateCloses() {
        // A path that does not exist makes the download fail.
        offer(14, apkPath = "/no/such/update.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        await("Update available")
        click("Update now")
        await("Try again")
        await("Download failed")
        click("✕")
        until { ui.onAllNodesWithText("Update available").fetchSemanticsNodes().isEmpty() }
        // Closing an optional update clears it from state.
        assertNull(vm().state.value.update)
    }

    @Test fun aMandatoryUpdateHasNoClose() {
        offer(20, mandatory = true)
        launch()
        await("Update now")
        // A mandatory update has no close button.
        assertTrue(ui.onAllNodesWithText("✕").fetchSemanticsNodes().isEmpty())
    }

    @Test fun onlyAVersionAbove13WithADownloadIsOffered() {
        offer(13)
        assertNull(booted().state.value.update)
        server.requests.clear()
        // Settings persist across offer calls, so the update.apk left by offer(13) must be removed
        // for there to be no download.
        offer(14, apkPath = null)
        server.settings.remove("update.apk")
        assertNull(booted().state.value.update)
        // This offer sets a new APK file again.
        offer(14)
        val vm = booted()
        // The update check after boot is asynchronous, so this waits for it.
        settle { vm.state.value.update != null }
        assertEquals(14, vm.state.value.update!!.versionCode)
    }

    @Test fun downloadReportsRisingPercentagesAndNullOnFailure() {
        offer(14)
        val percents = mutableListOf<Int>()
        var file: File? = null
        // A non-null sentinel tells "not finished yet" apart from download's null failure result.
        var failed: File? = File("unset")
        // Both downloads run in turn in one coroutine, so failed is set last.
        CoroutineScope(Dispatchers.Main).launch {
            file = AppUpdater.download(app, server.url + "update.apk") { percents += it }
            failed = AppUpdater.download(app, server.url + "missing.apk") { }
        }
        until { failed == null }
        assertNotNull(file)
        assertEquals(100, percents.last())
        // Equal to its own sorted, distinct form: the percentages strictly rise and never repeat.
        assertEquals(percents.sorted().distinct(), percents)
        assertTrue(percents.size > 2)
    }
}
