package com.example.contafacil

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.setContent
import androidx.lifecycle.LifecycleRegistry

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The portal's behaviour, each from MainActivity and the WebView it made. */
@RunWith(RobolectricTestRunner::class)
class PortalScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var webView: WebView
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val loaded get() = shadowOf(webView).lastLoadedUrl

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = findWebView(activity.window.decorView)!!
    }

    /** Runs what the test left pending, so that Compose's dispatcher is not stopped midway by the next reset. */
    @After
    fun settle() = idle()

    private fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
    }

    private fun fail(url: String, method: String = "GET") {
        client.onReceivedError(webView, request(url, method), error)
        idle()
    }

    private fun httpError(url: String, status: Int) {
        client.onReceivedHttpError(webView, request(url), WebResourceResponse("text/html", "utf-8", status, "x", null, null))
        idle()
    }

    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        idle()
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun opensLoginWithoutSession() {
        launch()
        assertTrue(client is AppWebViewClient && chrome is AppWebChromeClient)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("https://portal.example/login", loaded)
    }

    @Test
    fun finishedPagesRememberOrForgetTheSession() {
        launch()
        client.onPageFinished(webView, "https://portal.example/dashboard?tab=1")
        assertTrue(hasActiveSession(app))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__cf_last_post"))
        launch()
        assertEquals("https://portal.example/dashboard", loaded)
        client.onPageFinished(webView, "https://portal.example/login")
        assertFalse(hasActiveSession(app))
    }


    private fun clickLatestDialog(button: Int): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(button).performClick()
        idle()
        return dialog
    }

    @Test
    fun pageDialogsAnswerThePage() {
        launch()
        val answers = mutableListOf<Boolean>()
        assertTrue(chrome.onJsAlert(webView, "https://portal.example/", "Guardado", JsResult { answers += it.result }))
        assertEquals("Guardado", shadowOf(clickLatestDialog(AlertDialog.BUTTON_POSITIVE)).message)
        assertEquals(listOf(true), answers)
        val confirm = JsResult { answers += it.result }
        assertTrue(chrome.onJsConfirm(webView, "https://portal.example/", "Apagar?", confirm))
        assertEquals("Cancelar", clickLatestDialog(AlertDialog.BUTTON_NEGATIVE).getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertTrue(shadowOf(confirm).wasCancelled())
        val dismissed = JsResult { answers += it.result }  // Back or a tap outside the dialog
        chrome.onJsConfirm(webView, "https://portal.example/", "Sair?", dismissed)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(shadowOf(dismissed).wasCancelled())
    }

    private fun barsVisible() = activity.window.decorView.rootWindowInsets.run {
        isVisible(WindowInsets.Type.statusBars()) && isVisible(WindowInsets.Type.navigationBars())
    }

    @Test
    fun fullScreenVideoCoversTheScreenAndHidesTheBars() {
        launch()
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video) { hidden = true }
        idle()
        assertTrue(video.isAttachedToWindow)
        assertEquals(activity.window.decorView.width, video.width)
        assertFalse(barsVisible())
        chrome.onHideCustomView()
        idle()
        assertTrue(hidden)
        assertFalse(video.isAttachedToWindow)
        assertTrue(barsVisible())
    }

    @Test
    fun geolocationIsGrantedAtOnceOrAfterAskingForThePermission() {
        launch()
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain ->
            assertFalse(retain)
            answers += origin to allow
        }
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertTrue(answers.isEmpty())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("https://portal.example" to false), answers)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", callback)
        assertEquals("https://maps.example" to true, answers.last())
    }

    private fun params(vararg accept: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /** Opens the chooser and returns the intent it started and what the page's callback receives. */
    private fun choose(params: WebChromeClient.FileChooserParams, answers: MutableList<Array<Uri>?>): Intent {
        assertTrue(chrome.onShowFileChooser(webView, { answers += it }, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun pickedOrCapturedFileReachesThePage() {
        launch()
        val answers = mutableListOf<Array<Uri>?>()
        val picker = choose(params("image/png", "image/jpeg"), answers)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        val picked = Uri.parse("content://media/images/7")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.single()!!.toList())

        assertTrue(chrome.onShowFileChooser(webView, { answers += it }, params("image/*", capture = true)))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(activity).nextStartedActivityForResult  // the permission request
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())  // the capture waits for its answer
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.example.contafacil.fileprovider", photo.authority)
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last()!!.toList())

        chrome.onShowFileChooser(webView, { answers += it }, params(capture = true))
        shadowOf(activity).nextStartedActivityForResult
        val refused = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(answers.last())  // no capture: the page gets null
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun fileChooserAcceptTypesCancelAndReplacedCallback() {
        launch()
        val answers = mutableListOf<Array<Uri>?>()
        assertEquals("*/*", choose(params(), answers).type)
        assertEquals("application/pdf", choose(params("application/pdf", " "), answers).type)
        assertEquals(listOf(null), answers)  // the pending chooser is answered null when replaced
        val several = choose(params("application/pdf", "image/png"), answers)
        assertEquals("*/*", several.type)
        assertEquals(listOf("application/pdf", "image/png"), several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadowOf(activity).receiveResult(several, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null, null), answers)
    }

    @Test
    fun externalSchemesAndIntentUrlsStartOtherApps() {
        launch()
        for (url in listOf("tel:+351210000000", "mailto:a@b.pt", "sms:123", "whatsapp://send?text=x", "tg://resolve", "market://details?id=x")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val started = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW to url, started.action to started.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")))
        assertEquals("com.example.scanner", nextStarted()!!.`package`)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/faturas")))
        assertNull(nextStarted())
    }

    @Test
    fun intentUrlWithoutAppOpensItsFallback_andAnUnparsableOneIsLeftToTheWebView() {
        launch()
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView,
            request("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fscanner.example;end")))
        assertEquals("Nenhuma app abre esta ligação.", ShadowToast.getTextOfLatestToast())
        assertFalse(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;S.x;end")))
    }

    @Test
    fun pdfUrlsAndPdfDownloadsOpenInAPdfApp() {
        launch()
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/docs/Fatura.PDF?dl=1#p2")))
        val started = nextStarted()!!
        assertEquals("application/pdf" to "https://portal.example/docs/Fatura.PDF?dl=1#p2", started.type to started.dataString)
        shadowOf(webView).downloadListener.onDownloadStart("https://portal.example/doc?id=3", "UA", "", "application/pdf", 10)
        assertEquals("application/pdf", nextStarted()!!.type)
        assertEquals(0, shadowOf(downloadManager(app)).requestCount)
        assertFalse(isPdfUrl("https://portal.example/view?file=a.pdf"))
    }

    @Test
    fun offlineBeforeAGoodPage_mainPageThenOfflinePage() {
        launch()
        client.onReceivedError(webView, request("https://portal.example/logo.png", mainFrame = false), error)
        fail("https://portal.example/login")
        assertEquals("https://portal.example/login", loaded)
        fail("https://portal.example/login?a=<b>")
        val offline = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://portal.example/login", offline.baseUrl)
        assertTrue(offline.data.contains("https://portal.example/login?a=&lt;b&gt;"))
    }

    @Test
    fun offlineOnAGoodPage_loginPostToast_oneRetry_thenStay() {
        launch()
        client.onPageFinished(webView, "https://portal.example/faturas")
        fail("https://portal.example/login?next=1", "POST")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sem internet"))
        fail("https://portal.example/recibos")
        assertEquals("https://portal.example/recibos", loaded)
        webView.loadUrl("https://portal.example/faturas")
        fail("https://portal.example/recibos")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sem conexão"))
        assertEquals("https://portal.example/faturas", loaded)
    }

    @Test
    fun httpErrorsCountOnlyWhen5xxOrOffline() {
        launch()
        setOnline(true)  // offline to online: the page is loaded again
        webView.loadUrl("about:blank")
        httpError("https://portal.example/missing", 404)
        assertEquals("about:blank", loaded)
        httpError("https://portal.example/a", 503)
        assertEquals("https://portal.example/login", loaded)
        setOnline(false)
        httpError("https://portal.example/b", 404)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("https://portal.example/b"))
    }

    private fun networkCallbacks() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks

    @Test
    fun backOnlineReloadsThePageThatFailed_onlyOnOfflineToOnline() {
        launch()
        fail("https://portal.example/login")
        fail("https://portal.example/login")
        webView.loadUrl("about:blank")
        setOnline(true)  // the shadow tells the registered callback
        assertEquals("https://portal.example/login", loaded)
        webView.loadUrl("about:blank")
        setOnline(true)
        assertEquals("about:blank", loaded)
    }

    @Test
    fun pageDownloadsGoToDownloadManager() {
        launch()
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://portal.example/export?id=9", "PortalUA", "attachment; filename=\"saft.xml\"", "text/xml", 100
        )
        val dm = shadowOf(downloadManager(app))
        val request = shadowOf(dm.getRequest(0))
        assertEquals("https://portal.example/export?id=9", request.uri.toString())
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PortalUA" })
        assertTrue(request.destination.toString().endsWith("/saft.xml"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun webViewFollowsTheLifecycle_andEverythingIsRemovedOnDispose() {
        launch()
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertEquals(1, networkCallbacks().size)
        val completed = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        assertTrue(shadowOf(app).hasReceiverForIntent(completed))
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        activity.setContent { }  // disposes the portal's effects, as leaving the composition or destroy does
        idle()
        assertTrue(networkCallbacks().isEmpty())
        assertFalse(shadowOf(app).hasReceiverForIntent(completed))
        assertNull(shadowOf(webView).downloadListener)
        assertEquals(observers - 1, (activity.lifecycle as LifecycleRegistry).observerCount)
    }
}
