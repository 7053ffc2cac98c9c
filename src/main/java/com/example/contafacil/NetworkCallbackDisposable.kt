package com.example.contafacil

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager,
    private val callback: NetworkStateCallback,
) : DisposableEffectResult {

    override fun dispose() {
        // Unregistering must pass the exact callback instance that was registered; another
        // instance is not found and fails.
        // Ignora falhas (ex.: callback já desregistrado)
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
