package com.example.contafacil

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PortalScreen(this) }
    }
}

@Composable
private fun PortalScreen(activity: ComponentActivity) {
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val pageUrl = remember {
        if (hasActiveSession(activity)) "https://portal.example/dashboard" else "https://portal.example/login"
    }

    val lastRequestedUrl = remember { mutableStateOf("") }
    val showingOfflineFallback = remember { mutableStateOf(false) }
    val lastGoodUrl = remember { mutableStateOf("") }
    val hasRealPageLoaded = remember { mutableStateOf(false) }
    val attemptedCacheFallback = remember { mutableStateOf(false) }
    val lastOfflineRetryUrl = remember { mutableStateOf("") }

    val customView = remember { mutableStateOf<View?>(null) }
    val customViewCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val geoOrigin = remember { mutableStateOf<String?>(null) }
    val geoCallback = remember { mutableStateOf<GeolocationPermissions.Callback?>(null) }
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }

    val isOnline = remember { mutableStateOf(hasInternet(activity)) }
    val updateDownloadId = remember { mutableStateOf(-1L) }
    val updateDownloading = remember { mutableStateOf(false) }

    val requestLocationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Answered without retaining it, like the prompt of AppWebChromeClient.
            geoOrigin.value?.let { geoCallback.value?.invoke(it, granted, false) }
            geoOrigin.value = null
            geoCallback.value = null
        }
    /** Hands the page's pending chooser its file, or null, and ends the request. */
    fun answerFileChooser(uri: Uri?) {
        fileCallback.value?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback.value = null
        cameraUri.value = null
    }
    val pickFiles =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // A capture returns no data: the photo is at cameraUri.
            answerFileChooser(if (result.resultCode == Activity.RESULT_OK) result.data?.data ?: cameraUri.value else null)
        }
    val requestCameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // The capture that AppWebChromeClient held back; refused, the page gets no file.
            val uri = cameraUri.value
            if (granted && uri != null) {
                pickFiles.launch(imageCaptureIntent(uri))
            } else {
                answerFileChooser(null)
            }
        }

    val webView = remember {
        WebView(activity).apply {
            settings.javaScriptEnabled = true
            // Script 3 of AppWebViewClient keeps the last POST in sessionStorage.
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            webViewClient = AppWebViewClient(
                activity, lastRequestedUrl, showingOfflineFallback, lastGoodUrl, hasRealPageLoaded,
                attemptedCacheFallback, lastOfflineRetryUrl, mainHandler, pageUrl
            )
            webChromeClient = AppWebChromeClient(
                activity, activity, customView, customViewCallback,
                requestLocationPermission, geoOrigin, geoCallback,
                requestCameraPermission, pickFiles, fileCallback, cameraUri
            )
            loadUrl(pageUrl)
        }
    }

    DisposableEffect(webView) {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = NetworkStateCallback(activity, isOnline, mainHandler) {
            // The offline page is only shown before a real page has loaded (its own finish clears
            // showingOfflineFallback).
            if (!hasRealPageLoaded.value) webView.loadUrl(lastRequestedUrl.value.ifBlank { pageUrl })
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        NetworkCallbackDisposable(connectivityManager, callback)
    }

    DisposableEffect(webView) {
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (isPdfUrl(url) || mimeType.equals("application/pdf", ignoreCase = true)) {
                openPdfWithDedicatedApps(activity, Uri.parse(url))
            } else {
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType)
                    )
                downloadManager(activity).enqueue(request)
            }
        }
        WebViewDownloadListenerDisposer(webView)
    }

    DisposableEffect(webView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> webView.onPause()
                Lifecycle.Event.ON_RESUME -> webView.onResume()
                else -> Unit
            }
        }
        activity.lifecycle.addObserver(observer)
        ObserverRemovalDisposable(activity, observer)
    }

    DisposableEffect(activity) {
        val receiver = DownloadCompleteReceiver(updateDownloadId, updateDownloading)
        ContextCompat.registerReceiver(
            activity, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED
        )
        ReceiverUnregisterDisposable(activity, receiver)
    }

    LaunchedEffect(activity) {
        // Read on a thread of its own; the offer comes back through mainHandler.
        thread {
            val info = fetchUpdateInfo(updateInfoUrl(activity)) ?: return@thread
            mainHandler.post { if (!activity.isDestroyed) offerUpdate(activity, info, updateDownloadId, updateDownloading) }
        }
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        customView.value?.let { view -> AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }
        if (updateDownloading.value) {
            Box(
                Modifier.fillMaxSize()
                    .drawBehind { drawRect(Color(0x99000000)) }
                    .pointerInput(Unit) { awaitPointerEventScope { consumePointerEvents() } },
                contentAlignment = Alignment.Center
            ) {
                AndroidView(factory = { ProgressBar(it) })
            }
        }
    }
}
