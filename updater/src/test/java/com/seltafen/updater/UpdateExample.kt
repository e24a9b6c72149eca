/*
 * Walks through one update from start to finish and prints what a user would see: the dialog's
 * text, each change of the progress or OK label until it reads update_install, and the install
 * intent that is started.
 */
package com.seltafen.updater

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The example: an app's part, from an Activity under Robolectric, against the stand-in UpdateServer.
 * Run it with `mvn -q test -Dtest=UpdateExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateExample {
    @Test
    fun checkDownloadAndInstall() {
        val server = UpdateServer(2)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Like DownloadTest's setUp, binds the download service before any download starts.
        bindDownloadService(activity)

        DialogUpdaterExt.checkUpdateUrl = "${server.url}/version.json"
        DialogUpdaterExt.parseResultToDialogConfig = ::parseVersion
        DialogUpdaterExt.checkUpdateShowHint(activity)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        fun text(id: Int) = dialog.findViewById<TextView>(id).text
        println("Dialog: ${text(R.id.tv_version_title)} ${text(R.id.tv_version)} (installed ${text(R.id.tv_cur_version)}): ${text(R.id.tv_version_content)}")

        dialog.findViewById<View>(R.id.tv_ok).performClick()
        println("OK pressed")
        var shown = ""
        // Prints only when the text changes. It reads the progress label while ll_progress is
        // visible and the OK label otherwise, and stops once OK reads update_install.
        waitFor {
            val now = text(if (dialog.findViewById<View>(R.id.ll_progress).visibility == View.VISIBLE) R.id.tv_progress else R.id.tv_ok).toString()
            if (now != shown) println("Dialog shows: $now".also { shown = now })
            shown == activity.getString(R.string.update_install)
        }
        println("Install intent: ${shadowOf(activity.application).nextStartedActivity}")
        // Nothing resets the singletons here, so the URL and parser set above stay in place.
        server.stop()
    }
}
