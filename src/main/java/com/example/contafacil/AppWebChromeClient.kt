/*
 * Maps a WebView's browser events to native Android UI. JavaScript alerts and confirms become
 * native dialogs, and full-screen views go to enterFullScreen and exitFullScreen. Geolocation and
 * file chooser requests are bridged to activity result launchers. Any request still waiting for an
 * answer is stored in the shared MutableState holders (geoOrigin and geoCallback, fileCallback,
 * cameraUri), so whoever receives a launcher result can complete it later. When a runtime
 * permission is missing, the permission launcher runs first and the stored callback waits for its
 * answer.
 */
package com.example.contafacil

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

internal class AppWebChromeClient(
    private val activity: ComponentActivity?,
    private val context: Context,

    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,

    private val requestLocationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val geoOrigin: MutableState<String?>,
    private val geoCallback: MutableState<GeolocationPermissions.Callback?>,

    private val requestCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pickFiles: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val cameraUri: MutableState<Uri?>
) : WebChromeClient() {

    override fun onJsAlert(view: WebView, urlStr: String, message: String, result: JsResult): Boolean {
        // Returning true tells the WebView this dialog handles the alert. The dialog cannot be
        // dismissed, so the page stays blocked until OK calls confirm.
        AlertDialog.Builder(activity ?: context)
            .setMessage(if (message.isBlank()) "" else message)
            .setPositiveButton("OK") { _, _ -> result.confirm() }
            .setCancelable(false)
            .show()
        return true
    }

    override fun onJsConfirm(view: WebView?, urlStr: String?, message: String?, result: JsResult?): Boolean {
        // Sim confirms. Cancelar and dismissing the dialog both cancel, so the JsResult gets an
        // answer whichever way the dialog closes.
        AlertDialog.Builder(activity ?: context)
            .setMessage(message ?: "")
            .setPositiveButton("Sim") { _, _ -> result?.confirm() }
            .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .show()
        return true
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        enterFullScreen(activity, customView, customViewCallback, view, callback)
    }

    override fun onHideCustomView() {
        exitFullScreen(activity, customView, customViewCallback)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Without both an origin and a callback there is nothing to answer, so the prompt is
        // ignored.
        if (origin == null || callback == null) return
        val fine = android.Manifest.permission.ACCESS_FINE_LOCATION
        val ok = ContextCompat.checkSelfPermission(context, fine) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (ok) {
            // Grants access to this origin without retaining the decision.
            callback.invoke(origin, true, false)
        } else {
            // The origin and callback are stored before launching, so the permission result can
            // answer the same prompt.
            geoOrigin.value = origin
            geoCallback.value = callback
            requestLocationPermission.launch(fine)
        }
    }

    /**
     * The WebView withdrew the prompt, so the stored pending request is dropped.
     */
    override fun onGeolocationPermissionsHidePrompt() {
        geoOrigin.value = null
        geoCallback.value = null
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser callback left unanswered is completed with null before the new one replaces
        // it. The WebView expects every callback to receive a value.
        fileCallback.value?.onReceiveValue(null)
        fileCallback.value = filePathCallback

        val acceptTypes = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        val wantsCapture = fileChooserParams?.isCaptureEnabled == true

        if (wantsCapture) {
            // The photo goes to a temporary file in the cache dir and is exposed through the
            // packageName.fileprovider authority. cameraUri keeps it for the capture result.
            val file = File.createTempFile("cfacil_", ".jpg", context.cacheDir)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            cameraUri.value = uri

            val capture = imageCaptureIntent(cameraUri.value)

            // Without the camera permission the capture waits for its answer (MainActivity).
            val camera = android.Manifest.permission.CAMERA
            if (ContextCompat.checkSelfPermission(context, camera) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission.launch(camera)
                // Returning true keeps fileCallback pending until the permission answer arrives.
                return true
            }
            pickFiles.launch(capture)
            return true
        }

        // Só tipos de imagem aceites → abrir diretamente a galeria.
        val wantsImage = acceptTypes.isNotEmpty() && acceptTypes.all { it.startsWith("image/") }

        val picker = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)

            if (wantsImage) {
                type = "image/*"
            } else {
                when {
                    acceptTypes.isEmpty() -> type = "*/*"
                    acceptTypes.size == 1 -> type = acceptTypes.first()
                    else -> {
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                    }
                }
            }

            // Only a single file can be picked.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }

        // The pickFiles result is expected to deliver the chosen Uri to fileCallback.
        pickFiles.launch(picker)
        return true
    }
}
