package com.example.contafacil

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app under Robolectric: `mvn -q test -Dtest=LaunchApp`, with `-Dupdate_info_url=URL` to read the
 * update information from URL.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val updateInfoUrl = System.getProperty("update_info_url")
        if (updateInfoUrl != null) {
            appPrefs(RuntimeEnvironment.getApplication()).edit().putString("update_info_url", updateInfoUrl).commit()
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val webView = findWebView(activity.window.decorView)!!
        println("activity: ${activity.javaClass.name}")
        println("label: ${activity.title}")
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        if (updateInfoUrl != null) {
            repeat(50) { if (ShadowAlertDialog.getLatestAlertDialog() == null) { Thread.sleep(100); idle() } }
            println("update offered: ${ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message }}")
        }
        controller.pause().stop().destroy()
    }
}
