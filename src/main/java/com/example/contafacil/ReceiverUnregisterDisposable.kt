package com.example.contafacil

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReceiverUnregisterDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {

    /**
     * Must use the same context that registered the receiver; unregistering with another one
     * fails, and runCatching hides that.
     */
    override fun dispose() {
        with(scope) {
            // Ignora falhas (ex.: receiver já desregistrado)
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
