// A stand-in for the XPopup library (no registry serves it), written from DialogUpdater's calls:
// the builder sets the two close flags and the callback on the popup view that it shows.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.SimpleCallback

object XPopup {
    class Builder(context: Context) {
        private var dismissOnTouchOutside = true
        private var dismissOnBackPressed = true
        private var callback: SimpleCallback? = null

        fun dismissOnTouchOutside(value: Boolean) = apply { dismissOnTouchOutside = value }

        fun dismissOnBackPressed(value: Boolean) = apply { dismissOnBackPressed = value }

        fun setPopupCallback(callback: SimpleCallback) = apply { this.callback = callback }

        fun asCustom(popupView: BasePopupView): BasePopupView {
            popupView.dismissOnTouchOutside = dismissOnTouchOutside
            popupView.dismissOnBackPressed = dismissOnBackPressed
            popupView.callback = callback
            return popupView
        }
    }
}
