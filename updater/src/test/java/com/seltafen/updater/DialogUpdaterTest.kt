/*
 * Drives DialogUpdater.showDialog directly, without any network. The tests check how config fields
 * fill the views, and which controls mIsNoForceShowClose and isForce reveal. They also check that
 * OK passes the dialog to the first lambda and that cancel or close runs the second. showProgress,
 * updateProgress and showInstall are then called on that handed-over DialogUpdater, with view
 * visibilities and texts asserted after each call.
 */
package com.seltafen.updater

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogUpdaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var dismissed = 0
    private var okDialog: DialogUpdater? = null

    private fun show(title: String? = null, isForce: Boolean = false): Dialog {
        // Uses versionCode 2 and an empty URL. OK stores the DialogUpdater it receives, and each
        // dismissal adds one to the dismissed counter.
        DialogUpdater.showDialog(activity, DialogConfig(2, "2.0", title, "Faster", "", isForce), { okDialog = it }, { dismissed++ })
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.visibility(vararg ids: Int) = ids.map { findViewById<View>(it).visibility }

    @After
    fun tearDown() {
        // mIsNoForceShowClose is static, so it is reset to keep later tests on the default.
        DialogUpdater.mIsNoForceShowClose = false
    }

    @Test
    fun showsTheConfigAndItsControlsAndIgnoresBackAndOutsideTouches() {
        DialogUpdater.mIsNoForceShowClose = true
        val dialog = show("Big update")
        // A given title gets a colon appended, and tv_cur_version shows the installed versionName,
        // 1.0.
        assertEquals(listOf("Big update:", "2.0", "1.0", "Faster"),
            listOf(R.id.tv_version_title, R.id.tv_version, R.id.tv_cur_version, R.id.tv_version_content).map { dialog.text(it) })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), dialog.visibility(R.id.tv_no, R.id.iv_close))
        // Neither the back key nor an outside touch closes this dialog.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)

        val forced = show(isForce = true)
        assertEquals("New version:", forced.text(R.id.tv_version_title))
        // isForce hides both the cancel and the close controls, even with mIsNoForceShowClose set.
        assertEquals(listOf(View.GONE, View.GONE), forced.visibility(R.id.tv_no, R.id.iv_close))
        DialogUpdater.mIsNoForceShowClose = false
        assertEquals(listOf(View.GONE), show().visibility(R.id.iv_close))
    }

    @Test
    fun okHandsOnTheDialogAndCancelOrCloseDismissIt() {
        DialogUpdater.mIsNoForceShowClose = true
        for (id in listOf(R.id.tv_no, R.id.iv_close)) {
            val dialog = show()
            dialog.findViewById<View>(R.id.tv_ok).performClick()
            // The DialogUpdater handed to OK is the view inside the shown dialog.
            assertSame(dialog.findViewById<View>(R.id.tv_ok), okDialog!!.findViewById(R.id.tv_ok))
            dialog.findViewById<View>(id).performClick()
            assertFalse(dialog.isShowing)
        }
        // Each of the two loop passes dismisses the dialog once, giving 2.
        assertEquals(2, dismissed)
    }

    @Test
    fun progressReplacesTheButtonsAndShowsThePercent() {
        val dialog = show()
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        okDialog!!.showProgress()
        // While progress shows, the divider and the button row are hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), dialog.visibility(R.id.ll_progress, R.id.divider, R.id.ll_btn))
        okDialog!!.updateProgress(42)
        assertEquals(42, dialog.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals("42%", dialog.text(R.id.tv_progress))
        okDialog!!.showProgress(false)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), dialog.visibility(R.id.ll_progress, R.id.divider, R.id.ll_btn))
    }

    @Test
    fun showInstallBringsTheButtonsBackAndLabelsOkByTheFile() {
        val dialog = show()
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        val file = File("app.apk")
        okDialog!!.showProgress()
        // showInstall undoes showProgress, and the OK label follows whether a file is given.
        okDialog!!.showInstall(file)
        assertEquals(listOf(View.VISIBLE), dialog.visibility(R.id.ll_btn))
        assertEquals("Install", dialog.text(R.id.tv_ok))
        assertSame(file, okDialog!!.mFile)
        okDialog!!.showInstall(null)
        assertEquals("Update now", dialog.text(R.id.tv_ok))
        assertNull(okDialog!!.mFile)
    }
}
