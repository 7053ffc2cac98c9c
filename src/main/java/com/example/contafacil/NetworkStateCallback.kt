/*
 * Keeps a shared Compose state flag in step with hasInternet(context) on every network callback,
 * and posts onBackOnline to the main handler only when that flag turns from false to true.
 */
package com.example.contafacil

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import androidx.compose.runtime.MutableState

class NetworkStateCallback internal constructor(
    private val context: Context,
    private val isOnline: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val onBackOnline: () -> Unit,
) : ConnectivityManager.NetworkCallback() {

    private fun updateAndMaybeReload() {
        val nowOnline = hasInternet(context)
        val wasOnline = isOnline.value
        isOnline.value = nowOnline
        // Only an offline-to-online change triggers the reload: with wasOnline true, further
        // onCapabilitiesChanged calls just rewrite true and post nothing.
        if (nowOnline && !wasOnline) {
            mainHandler.post { onBackOnline() }
        }
    }

    override fun onAvailable(network: Network) {
        updateAndMaybeReload()
    }

    override fun onLost(network: Network) {
        updateAndMaybeReload()
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        updateAndMaybeReload()
    }
}
