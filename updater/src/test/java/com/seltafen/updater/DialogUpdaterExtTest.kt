/*
 * Robolectric tests of the check flow against an UpdateServer built with 2, which the tests read
 * as a newer 2.0 release. Each test starts from resetChecks, calls the public check entry points
 * on a real Activity, and waits with waitFor for the asynchronous request. It then asserts on the
 * latest toast, the shown dialog and the requests the server recorded.
 */
package com.seltafen.updater

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Clears what a test leaves in the library's singletons, and points the checks at [server]. */
fun resetChecks(server: UpdateServer) {
    // The flags and parsers live in singletons and persist from one test to the next, so every
    // value a test may change is put back here.
    ToastUtils.isShowToast.set(true)
    DialogUpdaterExt.isUpdateLoading.set(false)
    DialogUpdaterExt.isDownLoading.set(false)
    DialogUpdaterExt.parseResultToDictConfig = null
    DialogUpdaterExt.checkUpdateRequestProperty = null
    DialogUpdater.mIsNoForceHideDialog = false
    DialogUpdaterExt.checkUpdateUrl = "${server.url}/version.json"
    DialogUpdaterExt.parseResultToDialogConfig = ::parseVersion
}

@RunWith(RobolectricTestRunner::class)
class DialogUpdaterExtTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = UpdateServer(2)

    @Before
    fun setUp() = resetChecks(server)

    @After
    fun tearDown() = server.stop()

    private fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    private fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun hintCheckSendsTheHeadersAndShowsANewerVersion() {
        DialogUpdaterExt.checkUpdateRequestProperty = mapOf("X-Token" to "abc")
        DialogUpdaterExt.checkUpdateShowHint(activity)
        assertEquals(activity.getString(R.string.update_loading), lastToast())
        waitFor { dialogShown() }
        // The server records each version request's headers; single() also shows that exactly one
        // request was sent.
        assertEquals(listOf("abc"), server.versionRequests.single()["X-token"])
        assertEquals("2.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_version).text)
    }

    @Test
    fun checksThatShowNoDialogToastWhyAndEndTheCheck() {
        // Each case must toast its own message and leave isUpdateLoading false; otherwise the next
        // case would stop at the loading hint.
        fun expect(message: Int) {
            ShadowToast.reset()
            DialogUpdaterExt.checkUpdateShowHint(activity)
            waitFor { lastToast() == activity.getString(message) }
            assertFalse(DialogUpdaterExt.isUpdateLoading.get())
        }
        // Version code 1 is not above the installed app's code, so no dialog appears.
        DialogUpdaterExt.parseResultToDialogConfig = { parseVersion(it).copy(versionCode = 1) }
        expect(R.string.update_no_new_version)
        DialogUpdaterExt.parseResultToDialogConfig = { null }
        expect(R.string.update_no_have_version)
        // A parser that throws is treated like one that returns null.
        DialogUpdaterExt.parseResultToDialogConfig = { error("bad JSON") }
        expect(R.string.update_no_have_version)
        // Both parsers are now null, because resetChecks already cleared parseResultToDictConfig.
        DialogUpdaterExt.parseResultToDialogConfig = null
        expect(R.string.update_no_have_version)
        DialogUpdaterExt.checkUpdateUrl = null
        expect(R.string.update_no_have_version)
        // A 404 makes AppUpdateTask return null.
        DialogUpdaterExt.checkUpdateUrl = "${server.url}/missing"
        expect(R.string.update_error_version)
        // Against a stopped server the connection fails, which also yields null.
        server.stop()
        DialogUpdaterExt.checkUpdateUrl = "${server.url}/version.json"
        expect(R.string.update_error_version)
        assertFalse(dialogShown())
    }

    @Test
    fun aCheckWhileAnotherIsUnderWayOnlyHints() {
        DialogUpdaterExt.checkUpdateShowHint(activity)
        // Sent before the first response arrives: isUpdateLoading is already set, so this call
        // only shows the hint.
        DialogUpdaterExt.checkUpdateShowHint(activity)
        assertEquals(activity.getString(R.string.update_loading_hint), lastToast())
        waitFor { dialogShown() }
        // An open dialog still counts as a check under way.
        DialogUpdaterExt.checkUpdateShowHint(activity)
        assertEquals(activity.getString(R.string.update_loading_hint), lastToast())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(1, server.versionRequests.size)

        // Cancelling runs the dismiss lambda, which ends the check, so the next call sends a
        // second request.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_no).performClick()
        DialogUpdaterExt.checkUpdateShowHint(activity)
        assertEquals(activity.getString(R.string.update_loading), lastToast())
        waitFor { server.versionRequests.size == 2 && dialogShown() }

        resetChecks(server)
        // A running download blocks checks even when isUpdateLoading is false.
        DialogUpdaterExt.isDownLoading.set(true)
        DialogUpdaterExt.checkUpdateShowHint(activity)
        assertEquals(activity.getString(R.string.update_loading_hint), lastToast())
    }

    @Test
    fun backCheckIsSilentAndStillShowsTheDialogThroughTheOtherParserName() {
        DialogUpdaterExt.parseResultToDialogConfig = null
        DialogUpdaterExt.parseResultToDictConfig = ::parseVersion
        DialogUpdaterExt.checkBackUpdate(activity)
        waitFor { dialogShown() }
        // checkBackUpdate turns showToast off, so not even update_loading appears.
        assertEquals(0, ShadowToast.shownToastCount())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_no).performClick()
        DialogUpdaterExt.checkUpdateShowHint(activity)
        assertEquals(activity.getString(R.string.update_loading), lastToast())
        waitFor { dialogShown() }
    }

    @Test
    fun appUpdateTaskGivesTheJoinedBodyOrNullOnTheMainThread() {
        val results = mutableListOf<String?>()
        for (path in listOf("/version.json", "/missing")) {
            DialogUpdaterExt.AppUpdateTask(server.url + path) {
                // onPostExecute delivers the result on the main looper.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                results += it
            }.execute()
            waitFor { results.size == if (path == "/missing") 2 else 1 }
        }
        // The two results show the body with its line breaks removed, and null for the 404.
        assertEquals(server.json.replace("\n", ""), results[0])
        assertNull(results[1])
    }
}
