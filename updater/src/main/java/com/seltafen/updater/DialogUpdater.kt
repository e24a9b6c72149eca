/*
 * Shows an update prompt as a centered XPopup dialog, which can only be built through showDialog
 * because the constructor is private. onCreate fills in the text from DialogConfig and wires the
 * buttons, and the confirm button hands the dialog itself to okAction. The caller then drives that
 * instance: showProgress swaps the button row for the progress row, updateProgress fills it in,
 * and showInstall switches back and keeps the file in mFile. The dismissCallback runs before the
 * dialog goes away.
 */
package com.seltafen.updater

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import java.io.File

@SuppressLint("ViewConstructor")
class DialogUpdater private constructor(
    context: Context,
    private val dialogConfig: DialogConfig,
    val okAction: (DialogUpdater) -> Unit,
) : CenterPopupView(context) {

    companion object {
        var mIsNoForceHideDialog = false // 非强制更新时，是否隐藏弹框
        /**
         * Read only in onCreate, so a change affects only dialogs created afterwards.
         */
        var mIsNoForceShowClose = false // 不勾选强制更新，是否显示状态栏关闭按钮

        /**
         * 弹出更新弹框
         * @param context Context
         * @param dialogConfig DialogConfig 弹框配置
         * @param okAction 点击确定
         * @param dismissCallback 弹框dismiss的回调
         */
        fun showDialog(
            context: Context,
            dialogConfig: DialogConfig,
            okAction: (DialogUpdater) -> Unit,
            dismissCallback: () -> Unit,
        ) {
            // Outside taps and the back key cannot close it, so it leaves only through dismiss(),
            // called by the cancel or close button or by the caller.
            XPopup.Builder(context)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .setPopupCallback(object : SimpleCallback() {
                    override fun beforeDismiss(popupView: BasePopupView?) {
                        super.beforeDismiss(popupView)
                        dismissCallback()
                    }
                })
                .asCustom(DialogUpdater(context, dialogConfig, okAction))
                .show()
        }
    }

    // 进度条
    private var progressBar: ProgressBar? = null
    // 百分比进度
    private var tvProgress: TextView? = null

    // 安装包
    var mFile: File? = null

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_update
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate() {
        super.onCreate()
        // 如果为强制更新，将取消按钮隐藏
        findViewById<TextView>(R.id.tv_no).visibility = if (dialogConfig.isForce) GONE else VISIBLE
        // Cancelling dismisses the dialog, which fires the dismissCallback passed to showDialog.
        findViewById<View>(R.id.tv_no).setOnClickListener {
            dismiss()
        }

        // 设置关闭按钮
        findViewById<View>(R.id.iv_close).visibility =
            if (!dialogConfig.isForce && mIsNoForceShowClose) VISIBLE else GONE
        // Visible only when isForce is false and mIsNoForceShowClose is true, so a forced update
        // shows neither cancel nor close.
        findViewById<View>(R.id.iv_close).setOnClickListener {
            dismiss()
        }

        // 版本号
        findViewById<TextView>(R.id.tv_version).text = dialogConfig.versionName

        // 当前版本
        findViewById<TextView>(R.id.tv_cur_version).text = getAppVersionName(context)

        // 设置标题
        findViewById<TextView>(R.id.tv_version_title).text =
            (dialogConfig.title ?: context.getString(R.string.update_version_title)) + context.getString(
                R.string.update_unit_corn
            )

        // 设置文案
        findViewById<TextView>(R.id.tv_version_content).text = dialogConfig.content

        // 确定点击
        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // Clicking does not dismiss; okAction receives this instance so it can call
            // showProgress, updateProgress and showInstall.
            okAction(this)
        }

        // Progress
        progressBar = findViewById(R.id.progress)
        // Both stay null until onCreate runs, so updateProgress calls made before that change
        // nothing.
        tvProgress = findViewById(R.id.tv_progress)
    }

    /**
     * 获取应用的 版本名称
     *
     */
    @Suppress("DEPRECATION")
    private fun getAppVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    /**
     * 更新下载进度
     */
    @SuppressLint("SetTextI18n")
    fun updateProgress(progress: Int) {
        progressBar?.progress = progress
        // For progress 42 the label reads 42 followed by the update_unit_percent string.
        tvProgress?.text = progress.toString() + context.getString(R.string.update_unit_percent)
    }

    /**
     * 显示安装按钮
     */
    fun showInstall(file: File?) {
        showProgress(false)
        // A null file labels the button update_yes and any other file update_install; mFile keeps
        // the file for okAction to read on the next click.
        findViewById<TextView>(R.id.tv_ok).text =
            context.getString(if (file == null) R.string.update_yes else R.string.update_install)
        mFile = file
    }

    /**
     * 显示进度条
     * @param isShowProgress 是否显示进度
     */
    fun showProgress(isShowProgress: Boolean = true) {
        findViewById<View>(R.id.ll_progress).visibility = if (isShowProgress) VISIBLE else GONE
        findViewById<View>(R.id.divider).visibility = if (isShowProgress) GONE else VISIBLE
        findViewById<View>(R.id.ll_btn).visibility = if (isShowProgress) GONE else VISIBLE
    }
}
