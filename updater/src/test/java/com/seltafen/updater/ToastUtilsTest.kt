/*
 * Checks that repeated showToast calls reuse one Toast and replace its text, that showToast does
 * nothing while isShowToast is false, and that showMustToast ignores that flag. The flag is set
 * back to true at the end because other tests share it.
 */
package com.seltafen.updater

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastUtilsTest {
    @Test
    fun showToastReusesOneToastAndObeysTheFlagButMustToastDoesNot() {
        val app = RuntimeEnvironment.getApplication()
        ToastUtils.isShowToast.set(true)
        ToastUtils.showToast(app, "first")
        val toast = ShadowToast.getLatestToast()
        ToastUtils.showToast(app, "second")
        assertSame(toast, ShadowToast.getLatestToast())
        assertEquals("second", ShadowToast.getTextOfLatestToast())

        ToastUtils.isShowToast.set(false)
        ToastUtils.showToast(app, "hidden")
        assertEquals("second", ShadowToast.getTextOfLatestToast())
        ToastUtils.showMustToast(app, "must")
        assertEquals("must", ShadowToast.getTextOfLatestToast())
        ToastUtils.isShowToast.set(true)
    }
}
