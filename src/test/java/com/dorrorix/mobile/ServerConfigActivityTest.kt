/*
 * Checks ServerConfigActivity's launch behaviour, URL validation and URL storage against a tiny
 * local HTTP server that answers one endpoint with a chosen status and body. submit() types a URL,
 * taps Continue and spins the main looper until the background check re-enables the button. Then
 * the status text, the saved URL and whether the screen moved on to MainActivity are checked. The
 * server started by the latest serve() call is stopped after each test.
 */
package com.dorrorix.mobile

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerConfigActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds only the latest server. The loop in rejectedServersSaveNothing stops each one itself
     * before starting the next.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Serves [code] and [body] at /api/version on 127.0.0.1; returns the base URL. */
    private fun serve(code: Int, body: String): String {
        // Port 0 lets the OS choose a free port, which the returned base URL then carries.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/version") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun launch() = Robolectric.buildActivity(ServerConfigActivity::class.java).setup().get()

    /** Types [text], taps Continue and waits until the check thread has answered on the UI. */
    private fun submit(activity: ServerConfigActivity, text: String): TextView {
        activity.findViewById<EditText>(R.id.serverUrlInput).setText(text)
        val button = activity.findViewById<Button>(R.id.serverUrlContinue)
        button.performClick()
        // The button is disabled while the check thread runs. Idling the main looper applies the
        // answer posted back from that thread, and 20 seconds bounds a check that hangs.
        val deadline = System.currentTimeMillis() + 20_000
        while (!button.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Fails here if the check never answered, instead of asserting against a stale status.
        assertTrue(button.isEnabled)
        return activity.findViewById(R.id.serverUrlStatus)
    }

    @Test
    fun launcherShowsTheScreenWithVersionAndSavedUrl() {
        ServerConfigActivity.saveServerUrl(app, "https://saved.example")
        val activity = launch()

        // The launch toast shows the app name and version. The field is pre-filled from storage,
        // and the status line starts hidden.
        assertEquals("Integrador Omni Mobile v1.5.2 — configure seu servidor", ShadowToast.getTextOfLatestToast())
        assertEquals("https://saved.example", activity.findViewById<EditText>(R.id.serverUrlInput).text.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.serverUrlStatus).visibility)
        // Without POST_NOTIFICATIONS held, the screen asks for it on launch.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun notificationsAreNotAskedForWhenGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // When POST_NOTIFICATIONS is already granted, no permission request is made at all.
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun emptyFieldAsksForTheUrl() {
        val activity = launch()
        activity.findViewById<Button>(R.id.serverUrlContinue).performClick()
        val status = activity.findViewById<TextView>(R.id.serverUrlStatus)
        assertEquals("Informe a URL do servidor.", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
    }

    @Test
    fun validServerIsSavedAndOpensMainActivity() {
        val url = serve(200, """{"ok": true, "name": "Integrador Omni"}""")
        val activity = launch()

        // Surrounding spaces and a trailing slash are dropped, so the saved URL equals the bare
        // base URL.
        val status = submit(activity, " $url/ ")

        assertEquals("Conectado a $url", status.text.toString())
        assertEquals(url, ServerConfigActivity.savedServerUrl(app))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectedServersSaveNothing() {
        // Each case is a status, a body and the expected start of the status text: an HTTP error,
        // a wrong name, a missing ok flag and a body that is not JSON. The last case only matches
        // a prefix, because the parser's message follows it.
        val cases = listOf(
            Triple(404, "", "Servidor respondeu HTTP 404. Verifique a URL."),
            Triple(200, """{"ok": true, "name": "Outro"}""",
                "Endereço respondeu, mas não parece ser um servidor Integrador Omni."),
            Triple(200, """{"name": "Integrador Omni"}""",
                "Endereço respondeu, mas não parece ser um servidor Integrador Omni."),
            Triple(200, "<html>", "Erro ao validar: "),
        )
        for ((code, body, message) in cases) {
            val url = serve(code, body)
            val activity = launch()
            val status = submit(activity, url)
            assertTrue(status.text.toString(), status.text.startsWith(message))
            assertNull(ServerConfigActivity.savedServerUrl(app))
            assertFalse(activity.isFinishing)
            // Stopped before the next case so that the field can take the next server without
            // leaking this one.
            server!!.stop(0)
        }

        // No scheme becomes https://. The plain-HTTP server waits for a request line that the TLS
        // handshake never sends, so the read times out (or, should the handshake's random bytes
        // hold a CRLF, the server's answer fails the handshake).
        val plain = serve(200, """{"ok": true, "name": "Integrador Omni"}""").removePrefix("http://")
        val status = submit(launch(), plain).text.toString()
        assertTrue(status, status == "Tempo esgotado. Servidor não respondeu." ||
            status == "Falha SSL. Servidor precisa ter certificado válido (HTTPS).")
        assertNull(ServerConfigActivity.savedServerUrl(app))
    }

    @Test
    fun serverUrlStorageRoundTrips() {
        assertNull(ServerConfigActivity.savedServerUrl(app))
        ServerConfigActivity.saveServerUrl(app, "https://a.example")
        assertEquals("https://a.example", ServerConfigActivity.savedServerUrl(app))
        ServerConfigActivity.clearServerUrl(app)
        assertNull(ServerConfigActivity.savedServerUrl(app))
        // A blank URL reads back as null, the same as one never saved.
        ServerConfigActivity.saveServerUrl(app, "  ")
        assertNull(ServerConfigActivity.savedServerUrl(app))
    }
}
