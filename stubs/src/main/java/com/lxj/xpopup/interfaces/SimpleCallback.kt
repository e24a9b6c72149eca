// A stand-in for XPopup's SimpleCallback (no registry serves XPopup), written from DialogUpdater's calls.
package com.lxj.xpopup.interfaces

import com.lxj.xpopup.core.BasePopupView

open class SimpleCallback {
    /** Runs before the popup closes, on each close path. */
    open fun beforeDismiss(popupView: BasePopupView?) {
    }
}
