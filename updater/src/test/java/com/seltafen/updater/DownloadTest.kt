/*
 * Runs the whole download path. A check opens the dialog, OK starts AppUpdater against
 * UpdateServer, and the tests follow the progress, the install offer and the install intent, as
 * well as download errors and closing mid-download. setUp clears the singletons with resetChecks
 * and then calls bindDownloadService on the activity.
 */
package com.seltafen.updater

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.king.app.updater.AppUpdater
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = UpdateServer(2)

    @Before
    fun setUp() {
        resetChecks(server)
        bindDownloadService(activity)
    }

    @After
    fun tearDown() = server.stop()

    private fun openDialog(check: (Activity) -> Unit = DialogUpdaterExt::checkUpdateShowHint): Dialog {
        check(activity)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * tv_ok sits three parent levels below the DialogUpdater view.
     */
    private fun Dialog.updater() = findViewById<View>(R.id.tv_ok).parent.parent.parent as DialogUpdater

    private fun Dialog.progress() = findViewById<ProgressBar>(R.id.progress).progress

    private fun downloadToInstall(dialog: Dialog) {
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        // A value strictly between 0 and 100 shows that intermediate progress reached the bar.
        waitFor { dialog.findViewById<View>(R.id.ll_progress).visibility == View.VISIBLE && dialog.progress() in 1..99 }
        waitFor { dialog.text(R.id.tv_ok) == activity.getString(R.string.update_install) }
        assertEquals("100%", dialog.text(R.id.tv_progress))
    }

    @Test
    fun okDownloadsWithProgressAndOffersTheInstallOrShowsTheError() {
        val dialog = openDialog()
        downloadToInstall(dialog)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_btn).visibility)
        // The saved file holds exactly the bytes the server offers as the package.
        assertArrayEquals(server.apk, dialog.updater().mFile!!.readBytes())
        dialog.findViewById<View>(R.id.tv_no).performClick()

        // The config points at a missing package, so the download fails. checkBackUpdate silences
        // hints, but update_down_error is a must-toast and still shows.
        DialogUpdaterExt.parseResultToDialogConfig = { parseVersion(it).copy(url = "${server.url}/missing.apk") }
        val failing = openDialog(DialogUpdaterExt::checkBackUpdate)
        failing.findViewById<View>(R.id.tv_ok).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.update_down_error) }
        // onError brought the buttons back and cleared isDownLoading.
        assertEquals(View.VISIBLE, failing.findViewById<View>(R.id.ll_btn).visibility)
        assertFalse(DialogUpdaterExt.isDownLoading.get())
    }

    @Test
    fun okWithAPackageInstallsItOrOffersTheDownloadAgain() {
        val dialog = openDialog()
        downloadToInstall(dialog)
        val app = shadowOf(activity.application)
        app.clearNextStartedActivities()
        // With mFile set, OK installs instead of downloading.
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is passed as a content URI through the FileProvider authority.
        assertEquals("content", install.data!!.scheme)

        // Once the file is deleted, OK toasts update_error_no_file and relabels itself update_yes
        // for a new download.
        dialog.updater().mFile!!.delete()
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(activity.getString(R.string.update_error_no_file), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.update_yes), dialog.text(R.id.tv_ok))
    }

    @Test
    fun closingWhileDownloadingLetsTheDownloadGoOn() {
        DialogUpdater.mIsNoForceShowClose = true
        val dialog = openDialog()
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        waitFor { DialogUpdaterExt.isDownLoading.get() }
        // Closing mid-download shows the warning and ends the check, while the download itself
        // runs on until isDownLoading clears.
        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(activity.getString(R.string.update_error_back_down), ShadowToast.getTextOfLatestToast())
        assertFalse(DialogUpdaterExt.isUpdateLoading.get())
        waitFor { !DialogUpdaterExt.isDownLoading.get() }
        DialogUpdater.mIsNoForceShowClose = false

        // In hide mode, the download's onStart closes the dialog itself, which raises the same
        // warning.
        DialogUpdater.mIsNoForceHideDialog = true
        val hidden = openDialog()
        hidden.findViewById<View>(R.id.tv_ok).performClick()
        waitFor { !hidden.isShowing }
        assertEquals(activity.getString(R.string.update_error_back_down), ShadowToast.getTextOfLatestToast())
        waitFor { !DialogUpdaterExt.isDownLoading.get() }
    }

    @Test
    fun showUpdateDialogCallbackDrivesAnAppsOwnDialog() {
        var callback: ShowUpdateDialogCallback? = null
        // An app's own AppUpdater is given ShowUpdateDialogCallback instead of DialogUpdaterExt's
        // callback; the assertions show it changes the dialog in the same ways.
        DialogUpdater.showDialog(activity, parseVersion(server.json), { dialog ->
            callback = ShowUpdateDialogCallback(dialog, activity)
            AppUpdater.Builder().setUrl("${server.url}/app.apk").build(activity).setUpdateCallback(callback).start()
        }, {})
        val dialog = ShadowDialog.getLatestDialog()
        downloadToInstall(dialog)

        // 999 of 1000 rounds down to 99%.
        callback!!.onProgress(999, 1000, true)
        assertEquals("99%", dialog.text(R.id.tv_progress))
        callback!!.onStart(null)
        // After an error the buttons return and the error toast shows; onCancel then clears
        // isDownLoading.
        callback!!.onError(RuntimeException("lost"))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_btn).visibility)
        assertEquals(activity.getString(R.string.update_down_error), ShadowToast.getTextOfLatestToast())
        callback!!.onStart(null)
        callback!!.onCancel()
        assertFalse(DialogUpdaterExt.isDownLoading.get())
    }
}
