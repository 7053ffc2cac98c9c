/*
 * Unregisters the broadcast receiver from the same context when the Compose effect is disposed,
 * swallowing any exception the unregister call throws.
 */
package com.example.contafacil

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ReceiverUnregisterDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {

    override fun dispose() {
        // Ignora falhas (ex.: receiver já desregistrado)
        runCatching { context.unregisterReceiver(receiver) }
    }
}
