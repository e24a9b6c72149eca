package com.seltafen.updater

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

object DialogUpdaterExt {
    private const val TAG = "DialogUpdateExt"

    var parseResultToDictConfig: ((String) -> DialogConfig)? = null

    var checkUpdateUrl: String? = null

    var checkUpdateRequestProperty: Map<String, String>? = null

    @JvmField
    internal var isUpdateLoading = AtomicBoolean(false)


    @JvmField
    internal var isDownLoading = AtomicBoolean(false)

    private fun getAppVersionCode(context: Context): Int {
        val pm = context.packageManager
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        return packageInfo.versionCode
    }

    internal fun showUpdateDialog(context: Context, dialogConfig: DialogConfig?) {
        if (dialogConfig == null) {
            isUpdateLoading.set(false)
            Log.e(TAG, "checkUpdate: dialogConfig is null")
            ToastUtils.showToast(
                context,
                context.getString(R.string.update_no_have_version)
            )
            return
        } else if (dialogConfig.versionCode <= getAppVersionCode(context)) {
            isUpdateLoading.set(false)
            ToastUtils.showToast(context, context.getString(R.string.update_no_new_version))
            return
        }

        DialogUpdater.showDialog(
            context,
            dialogConfig,
            {
                //onConfirm
                isDownLoading.set(true)
            },
            {
                //onCancel
                if (isDownLoading.get()) {
                    if (isDownLoading.get()) {
                        ToastUtils.showToast(context, context.getString(R.string.update_error_back_down))
                    }
                }
                isUpdateLoading.set(false)
            }
        )
    }


    fun checkBackUpdate(context: Context) {
        return checkUpdate(context)
    }

    fun checkUpdateShowHint(context: Context) {
        // The toast is chosen before checkUpdate runs; while a check is in progress, checkUpdate
        // returns at once and this hint is the only feedback.
        if (isUpdateLoading.get()){
            ToastUtils.showToast(context, context.getString(R.string.update_loading_hint))
        }else{
            ToastUtils.showToast(context, context.getString(R.string.update_loading))
        }
        return checkUpdate(context)
    }


    private fun checkUpdate(context: Context) {
        if (isUpdateLoading.get()) {
            return
        }
        if (checkUpdateUrl.isNullOrEmpty()) {
            ToastUtils.showToast(context, context.getString(R.string.update_no_have_version))
            return
        }
        // Set before the request starts so repeated calls return early; every path that shows no
        // dialog clears it, and the dialog's cancel clears it too.
        isUpdateLoading.set(true)
        AppUpdateTask(checkUpdateUrl!!, checkUpdateRequestProperty) { result ->
            if (result == null) {
                isUpdateLoading.set(false)
                Log.e(TAG, "checkUpdate: result is null")
                ToastUtils.showToast(
                    context,
                    context.getString(R.string.update_no_have_version)
                )
                return@AppUpdateTask
            }
            // Without a parser the flag is still released, so a later check can run.
            val config = if (parseResultToDictConfig == null) {
                isUpdateLoading.set(false)
                ToastUtils.showToast(
                    context,
                    context.getString(R.string.update_no_have_version)
                )
                Log.e(TAG, "checkUpdate: parseToDictConfig must have implementation class")
                return@AppUpdateTask
            } else {
                parseResultToDictConfig!!(result)
            }
            showUpdateDialog(context, config)
        }.execute()
    }

    class AppUpdateTask(
        private val url: String,
        private val requestProperty: Map<String, String>? = null,
        val finish: (String?) -> Unit
    ) : AsyncTask<Void, Void, String?>() {

        override fun doInBackground(vararg params: Void?): String? {
            return try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept-Encoding", "identity")
                // Both limits are 20 000 ms, so a stalled server ends in a null result.
                conn.readTimeout = 20000
                conn.connectTimeout = 20000
                requestProperty?.forEach { (t, u) ->
                    conn.setRequestProperty(t, u)
                }
                conn.connect()
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val result = StringBuilder()
                    // forEachLine drops line breaks, so the body reaches the parser as one line
                    // with the lines joined.
                    reader.forEachLine {
                        result.append(it)
                    }

                    inputStream.close()
                    reader.close()
                    return result.toString()
                } else {
                    // A non-200 status goes through the same catch as network errors, so finish
                    // receives null either way.
                    throw ConnectException(String.format("responseCode = %d", responseCode))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // onPostExecute runs on the main thread, so the toasts and the dialog started from
            // finish run there.
            finish(result)
        }
    }

}
