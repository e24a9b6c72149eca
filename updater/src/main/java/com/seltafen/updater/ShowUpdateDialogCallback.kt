/*
 * Relays download events from the updater library to a DialogUpdater, setting the shared
 * DialogUpdaterExt.isDownLoading flag on start and clearing it on finish, error or cancel.
 */
package com.seltafen.updater

import android.content.Context
import com.king.app.updater.callback.UpdateCallback
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class ShowUpdateDialogCallback(private val dialog: DialogUpdater, private val context: Context) : UpdateCallback {
    override fun onStart(url: String?) {
        DialogUpdaterExt.isDownLoading.set(true)
        // When mIsNoForceHideDialog is set, the dialog is dismissed and the download goes on
        // without it.
        if (DialogUpdater.mIsNoForceHideDialog) {
            dialog.dismiss()
        } else {
            dialog.showProgress()
        }
    }

    override fun onProgress(progress: Long, total: Long, isChange: Boolean) {
        //百分比计算
        val tempProgress = BigDecimal(progress.toString()).divide(BigDecimal(total.toString()), 2, RoundingMode.DOWN)
                .multiply(BigDecimal("100")).toInt()
        // The ratio is cut to two decimals before scaling, so 537 of 1000 gives 0.53, then 53; a
        // total of zero makes divide throw.
        dialog.updateProgress(tempProgress)
    }

    override fun onFinish(file: File) {
        //下载完显示安装
        dialog.showInstall(file)
        DialogUpdaterExt.isDownLoading.set(false)
    }

    override fun onError(e: Exception?) {
        dialog.showProgress(false)
        DialogUpdaterExt.isDownLoading.set(false)
        ToastUtils.showToast(context, context.getString(R.string.update_down_error))
    }

    /**
     * 下载中取消更新
     */
    override fun onCancel() {
        DialogUpdaterExt.isDownLoading.set(false)
    }

    override fun onDownloading(isDownloading: Boolean) {
    }
}
