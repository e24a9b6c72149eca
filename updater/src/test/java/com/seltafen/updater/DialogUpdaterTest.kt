package com.seltafen.updater

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogUpdaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var dismissed = 0
    private var okDialog: DialogUpdater? = null

    private fun show(config: DialogConfig): android.app.Dialog {
        DialogUpdater.showDialog(activity, config, { okDialog = it }, { dismissed++ })
        return ShadowDialog.getLatestDialog()
    }

    private fun android.app.Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun android.app.Dialog.visibility(id: Int) = findViewById<View>(id).visibility

    @After
    fun tearDown() {
        DialogUpdater.mIsNoForceShowClose = false
    }

    @Test
    fun showsTheConfigAndStaysOpenOnBackAndOutsideTouches() {
        DialogUpdater.mIsNoForceShowClose = true
        val dialog = show(DialogConfig(2, "2.0", "Big update", "Faster", "http://unused", false))
        assertEquals("Big update:", dialog.text(R.id.tv_version_title))
        assertEquals("2.0", dialog.text(R.id.tv_version))
        assertEquals("1.0", dialog.text(R.id.tv_cur_version))
        assertEquals("Faster", dialog.text(R.id.tv_version_content))
        assertEquals(View.VISIBLE, dialog.visibility(R.id.tv_no))
        assertEquals(View.VISIBLE, dialog.visibility(R.id.iv_close))
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertTrue(!org.robolectric.Shadows.shadowOf(dialog).isCancelableOnTouchOutside)
    }

    @Test
    fun forcedUpdateHidesCancelAndClose() {
        DialogUpdater.mIsNoForceShowClose = true
        val dialog = show(DialogConfig(2, "2.0", null, "", "http://unused", true))
        assertEquals("New version:", dialog.text(R.id.tv_version_title))
        assertEquals(View.GONE, dialog.visibility(R.id.tv_no))
        assertEquals(View.GONE, dialog.visibility(R.id.iv_close))
        DialogUpdater.mIsNoForceShowClose = false
        assertEquals(View.GONE, show(DialogConfig(2, "2.0", null, "", "", false)).visibility(R.id.iv_close))
    }

    @Test
    fun okHandsOnTheDialogAndCancelOrCloseDismissIt() {
        DialogUpdater.mIsNoForceShowClose = true
        for (id in listOf(R.id.tv_no, R.id.iv_close)) {
            val dialog = show(DialogConfig(2, "2.0", null, "", "", false))
            dialog.findViewById<View>(R.id.tv_ok).performClick()
            assertTrue(okDialog!!.parent != null && dialog.isShowing)
            dialog.findViewById<View>(id).performClick()
            assertTrue(!dialog.isShowing)
        }
        assertEquals(2, dismissed)
    }

    @Test
    fun progressReplacesTheButtonsAndShowsThePercent() {
        val dialog = show(DialogConfig(2, "2.0", null, "", "", false))
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        okDialog!!.showProgress()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.ll_progress, R.id.divider, R.id.ll_btn).map { dialog.visibility(it) })
        okDialog!!.updateProgress(42)
        assertEquals(42, dialog.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals("42%", dialog.text(R.id.tv_progress))
        okDialog!!.showProgress(false)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.ll_progress, R.id.divider, R.id.ll_btn).map { dialog.visibility(it) })
    }

    @Test
    fun showInstallLabelsOkByTheFile() {
        val dialog = show(DialogConfig(2, "2.0", null, "", "", false))
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        val file = File("app.apk")
        okDialog!!.showProgress()
        okDialog!!.showInstall(file)
        assertEquals(View.VISIBLE, dialog.visibility(R.id.ll_btn))
        assertEquals("Install", dialog.text(R.id.tv_ok))
        assertSame(file, okDialog!!.mFile)
        okDialog!!.showInstall(null)
        assertEquals("Update now", dialog.text(R.id.tv_ok))
        assertNull(okDialog!!.mFile)
    }
}
