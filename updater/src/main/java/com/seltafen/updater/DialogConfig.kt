package com.seltafen.updater

/**
 * What the update dialog shows, and where the package is downloaded from.
 * @param versionCode compared with the installed app's versionCode
 * @param title null shows update_version_title
 */
data class DialogConfig(
    val versionCode: Int,
    val versionName: String,
    val title: String?,
    val content: String,
    val url: String,
    val isForce: Boolean,
)
