package com.example.contafacil

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/** The update information's URL: the "update_info_url" setting, else the portal's update.json. */
internal fun updateInfoUrl(context: Context): String =
    appPrefs(context).getString("update_info_url", null) ?: "https://portal.example/app/update.json"

/** Reads {"versionName": "...", "url": "..."}; null on any failure or missing field. Blocking. */
internal fun fetchUpdateInfo(url: String): CfUpdateInfo? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        CfUpdateInfo(json.getString("versionName"), json.getString("url"))
    } finally {
        conn.disconnect()
    }
}.getOrNull()

/** Offers info when its versionName is not the installed one; accepting downloads the APK. */
internal fun offerUpdate(
    context: Context,
    info: CfUpdateInfo,
    updateDownloadId: MutableState<Long>,
    updateDownloading: MutableState<Boolean>
) {
    val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    if (info.versionName == installed) return
    AlertDialog.Builder(context)
        .setMessage("Está disponível a versão ${info.versionName}.")
        .setPositiveButton("Atualizar") { _, _ ->
            val request = DownloadManager.Request(Uri.parse(info.url))
                .setMimeType(APK_MIME)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            updateDownloadId.value = downloadManager(context).enqueue(request)
            updateDownloading.value = true
        }
        .setNegativeButton("Mais tarde", null)
        .show()
}
