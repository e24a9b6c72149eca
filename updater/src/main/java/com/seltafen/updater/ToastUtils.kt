/*
 * Shows short toasts through one reused Toast, so a new message replaces the previous text rather
 * than queueing another toast; showToast obeys isShowToast, and showMustToast does not.
 */
package com.seltafen.updater

import android.content.Context
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean

object ToastUtils {
    private var toast: Toast? = null
    fun showToast(context: Context, content: String) {
        if (!isShowToast.get()) {
            return
        }
        showMustToast(context, content)
    }

    // Shows the text whatever isShowToast says.
    fun showMustToast(context: Context, content: String) {
        // The first caller's context builds the Toast, and later calls only swap its text.
        toast = if (toast == null) {
            Toast.makeText(context, content, Toast.LENGTH_SHORT)
        } else {
            toast?.apply { setText(content) }
        }
        toast?.show()
    }

    // 是否弹吐司
    var isShowToast = AtomicBoolean(true)
}
