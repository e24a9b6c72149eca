/*
 * Runs an update check and the download that may follow it. checkUpdate fetches checkUpdateUrl on
 * an AsyncTask and parses the body with whichever parser is set. showUpdateDialog compares the
 * result's versionCode with the installed one and opens the DialogUpdater dialog. Pressing OK
 * either installs a finished package or starts an AppUpdater download, and that download's
 * callbacks drive the same dialog. Two shared flags coordinate everything: isUpdateLoading blocks
 * new checks from the request's start until the dialog closes, and isDownLoading blocks checks and
 * adds a warning on close while a download runs. Set checkUpdateUrl and a parser before calling
 * checkUpdateShowHint or checkBackUpdate.
 */
package com.seltafen.updater

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.king.app.updater.AppUpdater
import com.king.app.updater.callback.UpdateCallback
import com.king.app.updater.util.AppUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * show update dialog
 */

object DialogUpdaterExt {

    private const val TAG = "DialogUpdateExt"

    /**
     * True from AppUpdater's onStart until onFinish, onError or onCancel. While it is true,
     * checkUpdate only shows the hint, and dismissing the dialog toasts update_error_back_down.
     */
    internal val isDownLoading: AtomicBoolean = AtomicBoolean(false)

    // A check is under way from its request's start until its dialog closes.
    @JvmField
    internal var isUpdateLoading = AtomicBoolean(false)

    /**
     * Holds the last request task, so checkUpdate can refuse to start another while its status is
     * RUNNING.
     */
    private var mAppUpdateTask: AppUpdateTask? = null

    /**
     * Turns the response body into a DialogConfig and takes precedence over
     * parseResultToDictConfig. A null return, or an exception caught in checkUpdate, both end in
     * update_no_have_version through showUpdateDialog.
     */
    var parseResultToDialogConfig: (
        (result: String) -> DialogConfig?
    )? = null

    // The parser's other name, read when parseResultToDialogConfig is not set.
    var parseResultToDictConfig: ((String) -> DialogConfig)? = null

    /**
     * The URL fetched with GET. When it is null or empty, checkUpdate toasts
     * update_no_have_version and sends no request.
     */
    var checkUpdateUrl: String? = null
    /**
     * Headers applied after Accept-Encoding, so an entry with that key replaces it.
     */
    var checkUpdateRequestProperty: Map<String, String>? = null

    /**
     * The last step of a check, reached on the main thread from onPostExecute. Each early return
     * clears isUpdateLoading itself; once the dialog is shown, only the dismiss lambda at the end
     * clears it.
     */
    internal fun showUpdateDialog(
        context: Context,
        dialogConfig: DialogConfig?
    ) {

        if (dialogConfig == null) {
            isUpdateLoading.set(false)
            Log.e(TAG, "checkUpdate: dialogConfig is null")
            ToastUtils.showToast(
                context,
                context.getString(R.string.update_no_have_version)
            )
            return
        }

        // Only a strictly higher code opens the dialog. For example, with 1 installed, a config
        // code of 2 shows the dialog, while 1 or 0 toasts update_no_new_version.
        if (dialogConfig.versionCode <= getAppVersionCode(context)) {
            isUpdateLoading.set(false)
            ToastUtils.showToast(
                context,
                context.getString(R.string.update_no_new_version)
            )
            return
        }
        // The first lambda receives the DialogUpdater when OK is pressed. The trailing lambda runs
        // on every dismissal, whether from cancel, close or a dismiss() call.
        DialogUpdater.showDialog(
            context,
            dialogConfig,
            {dialog ->
                // 指定安装
                if (dialog.mFile != null) {
                    // mFile is set by showInstall after a finished download. If the file has been
                    // deleted since, showInstall(null) clears mFile and relabels OK, so the next
                    // press downloads again.
                    if (dialog.mFile!!.exists()){
                        AppUtils.installApk(context, dialog.mFile, AppUtils.getFileProviderAuthority(context))
                    }else {
                        ToastUtils.showMustToast(context, context.getString(R.string.update_error_no_file))
                        dialog.showInstall(null)
                    }
                } else {
                    // No package yet, so a download starts with a notification, and its callbacks
                    // below update this same dialog.
                    AppUpdater.Builder()
                        .setShowNotification(true)
                        .setUrl(dialogConfig.url)
                        .build(context)
                        .setUpdateCallback(object : UpdateCallback {
                            override fun onDownloading(isDownloading: Boolean) {

                            }

                            override fun onStart(url: String?) {
                                // isDownLoading is set before dismiss is called, so the dismiss
                                // lambda below already sees a running download and shows its
                                // warning.
                                isDownLoading.set(true)
                                // With mIsNoForceHideDialog set, the dialog closes as soon as the
                                // download starts. Otherwise the buttons give way to the progress
                                // bar.
                                if (DialogUpdater.mIsNoForceHideDialog) {
                                    dialog.dismiss()
                                } else {
                                    dialog.showProgress()
                                }
                            }

                            override fun onProgress(
                                progress: Long,
                                total: Long,
                                isChange: Boolean
                            ) {
                                // Computes a percent rounded down. divide keeps two decimals with
                                // DOWN, then the result is multiplied by 100: 999 of 1000 gives
                                // 0.99 and then 99, and 1 of 3 gives 0.33 and then 33.
                                val tempProgress: Int =
                                    BigDecimal(
                                        progress.toString()
                                    ).divide(
                                        BigDecimal(total.toString()),
                                        2,
                                        RoundingMode.DOWN
                                    )
                                        .multiply(BigDecimal("100"))
                                        .toInt()

                                dialog.updateProgress(tempProgress)
                            }

                            // showInstall stores the file in mFile and relabels OK, so the next OK
                            // press takes the install branch above.
                            override fun onFinish(file: File) {
                                dialog.showInstall(file)
                                isDownLoading.set(false)
                            }

                            override fun onError(e: Exception?) {
                                // Hides the progress and brings the buttons back, so OK can start
                                // the download again.
                                dialog.showProgress(false)
                                isDownLoading.set(false)
                                ToastUtils.showMustToast(
                                    context,
                                    context.getString(R.string.update_down_error)
                                )
                            }

                            // Only the flag is cleared here; the dialog is left as it is.
                            override fun onCancel() {
                                isDownLoading.set(false)
                            }

                        })
                        .start()
                }
            }
        ) {
            // The download is not stopped by closing the dialog; the user only gets this
            // must-toast, which shows even during a silent check.
            if (isDownLoading.get()) {
                ToastUtils.showMustToast(
                    context,
                    context.getString(R.string.update_error_back_down)
                )
            }
            // Ends the check, so the next checkUpdate gets past its guards.
            isUpdateLoading.set(false)
        }
    }


    /**
     * check update in the background, hints hidden
     */
    fun checkBackUpdate(context: Context) {
        // A silent check: with the flag off, showToast hints are dropped, while showMustToast
        // messages such as download errors still appear.
        ToastUtils.isShowToast.set(false)
        checkUpdate(context)
    }

    /**
     * check update, showing hints
     */
    fun checkUpdateShowHint(context: Context) {
        ToastUtils.isShowToast.set(true)
        checkUpdate(context)
    }

    /**
     * The guards run in this order: a running download, a check already under way, then the
     * update_loading toast, a RUNNING task, and a missing URL. Only after all of them pass is
     * isUpdateLoading set and the request started.
     */
    private fun checkUpdate(
        context: Context
    ) {

        if (isDownLoading.get()) {
            ToastUtils.showToast(
                context,
                context.getString(R.string.update_loading_hint)
            )
            return
        }
        // While a check is under way (its request, or its dialog still open), the hint replaces
        // update_loading, and no second request or dialog starts.
        if (isUpdateLoading.get()) {
            ToastUtils.showToast(context, context.getString(R.string.update_loading_hint))
            return
        }
        ToastUtils.showToast(
            context,
            context.getString(R.string.update_loading)
        )

        // A task still in its RUNNING state also leads only to the hint.
        if (mAppUpdateTask != null && mAppUpdateTask!!.status == AsyncTask.Status.RUNNING) {
            ToastUtils.showToast(
                context,
                context.getString(R.string.update_loading_hint)
            )
            return
        }

        if (checkUpdateUrl.isNullOrEmpty()) {
            ToastUtils.showToast(
                context,
                context.getString(R.string.update_no_have_version)
            )
            return
        }

        // Set before the request starts so repeated calls return early; every path that shows no
        // dialog clears it, and the dialog's cancel clears it too.
        isUpdateLoading.set(true)
        mAppUpdateTask =
            AppUpdateTask(checkUpdateUrl!!, checkUpdateRequestProperty) {result->
                if (result == null) {
                    // A null result covers any failed request, such as a non-200 code or a
                    // connection error, and is reported as update_error_version.
                    isUpdateLoading.set(false)
                    Log.e(TAG, "checkUpdate: result is null")
                    ToastUtils.showToast(
                        context,
                        context.getString(R.string.update_error_version)
                    )
                    return@AppUpdateTask
                }

                if (parseResultToDialogConfig == null && parseResultToDictConfig == null) {
                    // Without a parser the flag is still released, so a later check can run.
                    isUpdateLoading.set(false)
                    ToastUtils.showToast(
                        context,
                        context.getString(R.string.update_no_have_version)
                    )
                    Log.e(TAG, "checkUpdate: parseToDictConfig must have implementation class")
                    return@AppUpdateTask
                }

                // An exception from either parser becomes null, so a malformed body ends in
                // update_no_have_version, the same as a parser returning null.
                val config: DialogConfig? = try {
                    if (parseResultToDialogConfig == null) {
                        parseResultToDictConfig!!(result)
                    } else {
                        parseResultToDialogConfig!!.invoke(result)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                showUpdateDialog(context, config)
            }
        // The request runs off the main thread, so checkUpdate returns before any result arrives;
        // the lambda above runs later, from onPostExecute.
        mAppUpdateTask?.execute()
    }


    /**
     * Reads the int versionCode of the running app from its own PackageInfo.
     */
    private fun getAppVersionCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }


    /**
     * A GET request with 20-second read and connect timeouts. A 200 response yields the body, and
     * anything else yields null.
     */
    class AppUpdateTask(
        private val url: String,
        private val requestProperty: Map<String, String>? = null,
        val finish: (result: String?) -> Unit
    ) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            var result: String? = null
            try {
                val url = URL(url)
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Asks the server for an uncompressed body.
                connection.setRequestProperty("Accept-Encoding", "identity")

                connection.readTimeout = 20000
                connection.connectTimeout = 20000
                requestProperty?.forEach {
                    connection.setRequestProperty(it.key, it.value)
                }
                connection.connect()

                val responseCode = connection.responseCode
                // Only exactly 200 counts as success; any other code throws into the catch below,
                // which leaves result null.
                if (responseCode == 200) {
                    val inputStream: InputStream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val builder = StringBuilder()
                    // lines are joined without separators
                    reader.forEachLine { builder.append(it) }
                    inputStream.close()
                    reader.close()
                    // Because lines are joined without separators, a body of the two lines {"v":
                    // and 2} becomes {"v":2}.
                    result = builder.toString()
                } else {
                    result = null
                    throw ConnectException(
                        String.format(
                            "responseCode = %d",
                            responseCode
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * Runs on the main thread, which is why finish may show toasts and dialogs.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            finish(result)
        }
    }
}
