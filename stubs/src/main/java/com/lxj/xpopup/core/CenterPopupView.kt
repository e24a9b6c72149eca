// A stand-in for XPopup's CenterPopupView (no registry serves XPopup), written from DialogUpdater's calls.
package com.lxj.xpopup.core

import android.content.Context
import android.view.LayoutInflater

abstract class CenterPopupView(context: Context) : BasePopupView(context) {
    /** The layout shown in the popup's centre. */
    protected abstract fun getImplLayoutId(): Int

    override fun initPopupContent() {
        LayoutInflater.from(context).inflate(getImplLayoutId(), this, true)
    }
}
