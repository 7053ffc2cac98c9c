package com.example.contafacil

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.compose.runtime.snapshots.Snapshot

import java.time.Duration

import org.robolectric.Shadows.shadowOf

/** The WebView that MainActivity put in its composition. */
internal fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/** Runs what the main thread has due, Compose's recompositions and frames included. */
internal fun idle() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
