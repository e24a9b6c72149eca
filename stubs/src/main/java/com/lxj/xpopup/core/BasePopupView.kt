// A stand-in for XPopup's popup views (no registry serves XPopup), written from DialogUpdater's
// calls: the view is shown in an android.app.Dialog that honours the two close flags.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.widget.FrameLayout
import com.lxj.xpopup.interfaces.SimpleCallback

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    internal var dismissOnTouchOutside = true
    internal var dismissOnBackPressed = true
    internal var callback: SimpleCallback? = null
    private var dialog: Dialog? = null

    /** Builds the popup's content; called once, before onCreate. */
    protected abstract fun initPopupContent()

    /** Called once, after the popup's layout is inflated. */
    protected open fun onCreate() {
    }

    fun show(): BasePopupView {
        if (dialog == null) {
            initPopupContent()
            onCreate()
            dialog = Dialog(context).apply {
                setContentView(this@BasePopupView)
                setCancelable(dismissOnBackPressed)
                setCanceledOnTouchOutside(dismissOnTouchOutside)
                setOnCancelListener { callback?.beforeDismiss(this@BasePopupView) }
            }
        }
        dialog?.show()
        return this
    }

    fun dismiss() {
        if (dialog?.isShowing != true) {
            return
        }
        callback?.beforeDismiss(this)
        dialog?.dismiss()
    }
}
