/*
 * Reacts to DownloadManager completion broadcasts. Only for the id held in updateDownloadId does
 * it clear updateDownloading and call installDownloadedApk.
 */
package com.example.contafacil

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

internal class DownloadCompleteReceiver(
    private val updateDownloadId: MutableState<Long>,
    private val updateDownloading: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // -1 is the fallback when the extra is missing, so broadcasts without an id are ignored.
        if (id == -1L || id != updateDownloadId.value) return
        updateDownloading.value = false
        installDownloadedApk(context, id)
    }
}
