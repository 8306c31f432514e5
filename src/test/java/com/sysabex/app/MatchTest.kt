/*
 * Drives the Match tab through the Compose test rule against the backend stub. show signs in and
 * switches tabs, fill types into the text fields by their index, and match presses the submit
 * button. The first test checks the request body sent to api/match, then recomputes the expected
 * reply with Astrology.match on those same bodies and awaits each part of it on screen. The second
 * test checks the server's error message, and the fallback text shown when the reply is empty.
 */
package com.sysabex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.sysabex.stub.Astrology
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchTest : AppHarness() {
    /** Signs in as a saved account and opens the bar's Match tab. */
    private fun show() {
        savedAccount()
        launch()
        await("Hello, Ravi")
        // The four bar tabs are the selectable nodes; the Match button shares a label with the tab
        // and is told apart from it only by not being selectable.
        listOf("Home", "Match", "History", "Wallet").forEach { ui.onNode(hasText(it) and isSelectable()).assertExists() }
        ui.onNode(hasText("Match") and isSelectable()).performClick()
        await("Girl")
    }

    /** Types into the two forms' fields: name, DD, MM, YYYY, hour, minute, place for each. */
    private fun fill(vararg values: String?) = values.forEachIndexed { i, v ->
        v?.let { ui.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextInput(it) }
    }

    /**
     * The !isSelectable filter skips the tab of the same name, so this presses the form's button.
     */
    private fun match() = ui.onNode(hasText("Match") and !isSelectable()).performScrollTo().performClick()

    @Test fun twoBirthsMatchIntoTheServersKootasAndVerdict() {
        show()
        // There are seven values per form, indices 0–6 for him and 7–13 for her; a null skips that
        // field, so both places stay empty.
        fill("Arjun", "14", "10", "2000", "10", "30", null, "Meera", "5", "3", "2001", "12", "0", null)
        // Her hour "12" only becomes "12:00" in the request once this second AM/PM toggle is
        // switched.
        ui.onAllNodesWithText("AM")[1].performScrollTo().performClick()   // her 12 PM
        match()
        // Waiting for a score line makes sure the request has been sent before it is read.
        await("/36")
        // single fails if the app posted no match request or more than one.
        val req = server.requests.single { it.first == "api/match" }.second
        // The DD, MM and YYYY fields are joined into ISO dates, and her minute "0" is padded to
        // "00".
        assertEquals(listOf("2000-10-14", "10:30", "2001-03-05", "12:00", "Meera"),
            listOf(req["boy"].asJsonObject["date"].asString, req["boy"].asJsonObject["time"].asString,
                req["girl"].asJsonObject["date"].asString, req["girl"].asJsonObject["time"].asString, req["girl"].asJsonObject["name"].asString))
        // The expected reply comes from the stub's own function run on the sent bodies, so no
        // scores are written into the test.
        val res = Astrology.match(req["boy"].asJsonObject, req["girl"].asJsonObject)
        await("${res["total"]}/36")
        await(res["verdict"] as String)
        @Suppress("UNCHECKED_CAST")
        (res["kootas"] as List<Map<String, Any>>).forEach { await(it["name"] as String) }
        await("Manglik: " + if (res["manglik"] == true) "Yes" else "No")
        await((res["narrative"] as String).take(30))
        // A shown match records the app_match event on the stub.
        assertTrue(server.events.any { it["event"] == "app_match" })
    }

    @Test fun aMissingDateShowsTheServersErrorAndAFailedReplyTheFallback() {
        show()
        // Only her name is typed at index 7, so her birth date is missing.
        fill("Arjun", "14", "10", "2000", null, null, null, "Meera")
        match()
        await("Please enter both birth dates")
        // No score line may appear after the error.
        assertTrue(ui.onAllNodesWithText("/36", substring = true).fetchSemanticsNodes().isEmpty())
        // A canned empty object for this route has neither an error nor a total, so the app shows
        // its fallback text.
        server.replies["api/match"] = "{}"
        match()
        await("Could not match right now")
        // Neither failed attempt records app_match.
        assertNull(server.events.firstOrNull { it["event"] == "app_match" })
    }
}
