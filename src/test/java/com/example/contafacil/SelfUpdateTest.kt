/*
 * Tests the self-update flow against an HTTP server the test starts on a free local port, whose
 * /update.json reply is whatever `answer` holds when the request arrives. One test stores that URL
 * in the app preferences, builds MainActivity, accepts the offered dialog and checks the queued
 * download. It then checks that taps stop reaching the page during the download, and fakes
 * completion broadcasts to reach the installer intent. The other test calls fetchUpdateInfo and
 * offerUpdate directly with same-version, incomplete, non-JSON and unreachable answers.
 */
package com.example.contafacil

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import androidx.compose.runtime.mutableStateOf

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.ServerSocket

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The update information is served on 127.0.0.1 by the test itself. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read on each request, so a test may change it between fetches.
     */
    private var answer = ""
    /**
     * Port 0 lets the system pick a free port, which `base` then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/update.json") { exchange ->
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() {
        server.stop(0)
        idle()
    }

    /**
     * The fetch finishes asynchronously, so this polls up to 100 times, sleeping 50 ms after each
     * miss (about 5 s in all), before failing.
     */
    private fun awaitDialog(): AlertDialog {
        repeat(100) {
            idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no update offered")
    }

    /**
     * Mimics the system broadcast for a finished download. The app should react only when the id
     * matches its own request.
     */
    private fun downloadComplete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun newerVersionDownloadsBehindAnOverlay_thenGoesToTheInstaller() {
        answer = """{"versionName": "2.0", "url": "$base/contafacil.apk"}"""
        appPrefs(app).edit().putString("update_info_url", "$base/update.json").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = findWebView(activity.window.decorView)!!
        var touches = 0
        // The WebView has no size under Robolectric: its holder in the composition takes the page's touches.
        (webView.parent as View).setOnTouchListener { _, _ -> touches++; false }
        fun tap() {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val now = SystemClock.uptimeMillis()
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 100f, 0))
            }
            idle()
        }

        val offer = awaitDialog()
        assertTrue(shadowOf(offer).message.contains("2.0"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The app's request is the one with id 0, which is the id completed below.
        val request = shadowOf(shadowOf(downloadManager(app)).getRequest(0))
        assertEquals("$base/contafacil.apk" to APK_MIME, request.uri.toString() to request.mimeType)
        tap()
        // While the download runs, taps never reach the page holder, so an overlay must be taking
        // them.
        assertEquals(0, touches)

        // Id 7 is not the app's download, so no installer may start.
        downloadComplete(7)  // another download
        assertNull(shadowOf(app).nextStartedActivity)
        // The status is set to successful before the matching broadcast, and only then does the
        // installer start.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        downloadComplete(0)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to APK_MIME, install.action to install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        tap()
        // Once the installer has started, the overlay is gone and taps reach the page again.
        assertTrue(touches > 0)
    }

    @Test
    fun sameVersionOrABadAnswerOffersNothing() {
        answer = """{"versionName": "1.0", "url": "$base/contafacil.apk"}"""
        // The fetch succeeds here, as the `!!` requires, yet version 1.0 offers no dialog.
        offerUpdate(app, fetchUpdateInfo("$base/update.json")!!, mutableStateOf(-1L), mutableStateOf(false))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // An answer without a url yields null.
        answer = """{"versionName": "2.0"}"""
        assertNull(fetchUpdateInfo("$base/update.json"))
        answer = "<html>"
        assertNull(fetchUpdateInfo("$base/update.json"))
        // Binding port 0 and closing the socket leaves a port nothing listens on, so the
        // connection fails and the fetch returns null.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(fetchUpdateInfo("http://127.0.0.1:$closedPort/update.json"))
    }
}
