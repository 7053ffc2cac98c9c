/*
 * Clears the WebView's download listener when the Compose effect that returned this is disposed.
 */
package com.example.contafacil

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDownloadListenerDisposer(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.setDownloadListener(null)
    }
}
