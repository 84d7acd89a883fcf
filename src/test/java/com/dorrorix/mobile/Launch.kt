/*
 * Drives the app from its launcher entry under Robolectric and prints what a user would see,
 * without asserting anything. It opens the launch activity and reports its screen, toast, URL
 * field and status. Only when a server URL is passed as a system property does it type that URL,
 * tap Continue and poll the main looper until the check re-enables the button. If the config
 * screen then finished and started another activity, it builds that activity and prints the
 * WebView's loaded URL and the overlay text.
 */
package com.dorrorix.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: does the launcher's and the user's part under Robolectric, the host here.
 * Run with `mvn -q test -Dtest=Launch [-Dserver=<url>]`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val config = open(launcher)
        val input = config.findViewById<EditText>(R.id.serverUrlInput)
        val status = config.findViewById<TextView>(R.id.serverUrlStatus)
        println("screen: ${config.javaClass.simpleName}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("input: '${input.text}' (hint '${input.hint}')")
        println("status: '${status.text}'")

        // With no server property the run ends after the first screen, so it needs no network.
        val server = System.getProperty("server").orEmpty()
        if (server.isEmpty()) return
        input.setText(server)
        val button = config.findViewById<Button>(R.id.serverUrlContinue)
        button.performClick()
        // The button stays disabled while the check runs. Idling the main looper lets the answer
        // posted by the check thread take effect, and 30 seconds bounds a server that never
        // replies.
        val deadline = System.currentTimeMillis() + 30_000
        while (!button.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("status: '${status.text}'")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")

        // Moving on counts only when the config screen is finishing and has started something;
        // otherwise the run ends here.
        val next = shadowOf(config).nextStartedActivity?.takeIf { config.isFinishing } ?: return
        val main = open(next)
        println("screen: ${main.javaClass.simpleName}")
        println("loaded: ${shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        println("overlay: ${main.findViewById<TextView>(R.id.loadingVersion).text}")
    }

    private fun open(intent: Intent): Activity {
        // Builds whichever activity class the intent names, so the launcher's target is not
        // hard-coded here.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
