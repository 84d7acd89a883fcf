/*
 * Exercises MainActivity under Robolectric: loading the saved server URL under a loading overlay,
 * page-error toasts, inset CSS variables, downloads, file picking, new windows, camera and
 * microphone grants, the first-run permission dialog, the JS consent bridge and back navigation.
 * Most tests save a URL and build the activity through launch(), then drive the WebView's clients
 * taken from its shadow. They also advance the main looper, because overlay hiding and dialog
 * answers run from posted work. Small hand-made WebResourceRequest, WebResourceError,
 * FileChooserParams and PermissionRequest subclasses feed those clients exact inputs.
 */
package com.dorrorix.mobile

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://srv.example"
    /**
     * The same preferences file that the bridge and ServerConfigActivity read, fetched fresh on
     * each use so that it reflects writes and clears made during a test.
     */
    private val prefs get() = app.getSharedPreferences(ServerConfigActivity.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The URL must be saved before the activity is built. Without it MainActivity hands off to the
     * config screen and finishes, as withoutSavedUrlOpensConfigAndFinishes shows.
     */
    private fun launch(): MainActivity {
        ServerConfigActivity.saveServerUrl(app, url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs everything due by then. With 0
     * it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webview)

    /** The OS answers the last permission request, allowing only [allowed]. */
    private fun answerPermissions(activity: Activity, vararg allowed: String) {
        // Mimics the OS answer to the activity's latest request. The results use the standard
        // codes, 0 for granted and -1 for denied, in the order asked. For example, asking for
        // RECORD_AUDIO and CAMERA with only RECORD_AUDIO allowed gives [0, -1]. The grant is also
        // recorded on the application, so later permission checks see it as held.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*allowed)
        val results = asked.requestedPermissions.map { if (it in allowed) 0 else -1 }.toIntArray()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    /**
     * Presses the given button of the most recent dialog, then idles so that work posted by its
     * handler runs.
     */
    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * Only the main-frame flag varies, because the activity's error handling decides on it.
     */
    private class Request(private val mainFrame: Boolean) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://srv.example/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure whose description is expected verbatim in the connection-error toast.
     */
    private class Error : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Only the mode varies. It decides whether the picker intent allows several files.
     */
    private class Params(private val mode: Int) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent? = null
    }

    /**
     * Records what the page-side request receives: the list passed to grant, or a deny call.
     */
    private class Permission(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://srv.example")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun withoutSavedUrlOpensConfigAndFinishes() {
        // Only create() runs here, since the activity redirects and finishes before it would need
        // a visible WebView.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(ServerConfigActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadsSavedUrlUnderVersionOverlayThatHides() {
        val activity = launch()
        val overlay = activity.findViewById<View>(R.id.loadingOverlay)
        assertEquals(url, shadowOf(webView(activity)).lastLoadedUrl)
        assertEquals("v1.5.2", activity.findViewById<TextView>(R.id.loadingVersion).text.toString())
        assertEquals(View.VISIBLE, overlay.visibility)

        // Once the page reports finished, the overlay is gone within a second.
        shadowOf(webView(activity)).webViewClient.onPageFinished(webView(activity), url)
        idle(1000)
        assertEquals(View.GONE, overlay.visibility)

        // A page that never finishes still loses its overlay. It is visible at 7 seconds and gone
        // by 8.5, so the timeout falls between the two.
        val slow = launch()
        idle(7000)
        assertEquals(View.VISIBLE, slow.findViewById<View>(R.id.loadingOverlay).visibility)
        idle(1500)
        assertEquals(View.GONE, slow.findViewById<View>(R.id.loadingOverlay).visibility)
    }

    @Test
    fun recreatedActivityRestoresItsWebViewState() {
        ServerConfigActivity.saveServerUrl(app, url)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Adds a history entry before recreation, so the restored back-forward list proves that
        // the saved state, and not a fresh load, was used.
        shadowOf(webView(controller.get())).pushEntryToHistory(url)
        controller.recreate()
        val web = webView(controller.get())
        assertEquals(url, web.copyBackForwardList().currentItem?.url)
    }

    @Test
    fun pageErrorsHideOverlayAndToastOnlyForMainFrameAndServerFailures() {
        val activity = launch()
        val web = webView(activity)
        val client = shadowOf(web).webViewClient

        // A sub-frame network error and a 404 on the main frame both stay silent. Only main-frame
        // connection errors and 5xx responses raise a toast.
        client.onReceivedError(web, Request(mainFrame = false), Error())
        client.onReceivedHttpError(web, Request(mainFrame = true), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(0, ShadowToast.shownToastCount())

        client.onReceivedHttpError(web, Request(mainFrame = true), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        assertEquals("Servidor indisponível (503)", ShadowToast.getTextOfLatestToast())

        val other = launch()
        shadowOf(webView(other)).webViewClient.onReceivedError(webView(other), Request(mainFrame = true), Error())
        assertEquals("Erro de conexão: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
        // After a main-frame error the overlay hides within 400 ms, well before the load timeout.
        idle(400)
        assertEquals(View.GONE, other.findViewById<View>(R.id.loadingOverlay).visibility)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun safeAreaInsetsReachThePageInDp() {
        val activity = launch()
        val web = webView(activity)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        // Finishing the page already injects the inset variables, before any insets are
        // dispatched.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("'--app-safe-top'"))

        // System-bar insets are 10 on the left and 6 on the right, with top and bottom varying.
        // The keyboard inset applies to the bottom only.
        fun dispatch(top: Int, bottom: Int, ime: Int) {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, top, 6, bottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build()
            ViewCompat.dispatchApplyWindowInsets(web, insets)
        }
        // Top 80 becomes 40px, left 10 becomes 5px and right 6 becomes 3px. The bottom takes the
        // larger of 96 and the keyboard's 600, which gives 300px.
        dispatch(top = 80, bottom = 96, ime = 600)
        var js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("'--app-safe-top', '40px'") && js.contains("'--app-safe-bottom', '300px'"))
        assertTrue(js, js.contains("'--app-safe-left', '5px'") && js.contains("'--app-safe-right', '3px'"))

        // With the keyboard closed the bottom falls back to 96/2 = 48px. A top of 0 still leaves
        // 40px, so the earlier top value is kept.
        dispatch(top = 0, bottom = 96, ime = 0)
        js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("'--app-safe-top', '40px'") && js.contains("'--app-safe-bottom', '48px'"))
    }

    @Test
    fun downloadsGoToDownloadManagerElseToAnotherApp() {
        val activity = launch()
        val file = "$url/files/report.pdf"
        // The cookie stored for the file's URL must travel with the DownloadManager request, since
        // the download runs outside the WebView's session.
        CookieManager.getInstance().setCookie(file, "sid=abc")
        val listener = shadowOf(webView(activity)).downloadListener
        // The arguments are the URL, user agent, content disposition, MIME type and length. The
        // title comes from the disposition's filename.
        listener.onDownloadStart(file, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)

        val manager = app.getSystemService(DownloadManager::class.java)
        val dm = shadowOf(manager)
        assertEquals(1, dm.requestCount)
        // Reads back the single enqueued request's id so that its title and headers can be
        // inspected.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(dm.getRequest(id))
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=abc") })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertEquals("Baixando report.pdf…", ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only HTTP(S); anything else is handed to another app.
        listener.onDownloadStart("ftp://srv.example/a.bin", "UA/1", null, "application/octet-stream", 1)
        // The count staying at 1 shows that the non-HTTP URL never reached DownloadManager.
        assertEquals(1, dm.requestCount)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("ftp://srv.example/a.bin", view.dataString)
    }

    /**
     * Robolectric's host has no WebView provider, which FileChooserParams.parseResult asks. This
     * one parses as WebView does for a single pick: the data Uri on RESULT_OK, else null.
     */
    private fun withWebViewStatics(block: () -> Unit) {
        val loader = WebViewFactoryProvider::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) {
                (args[1] as Intent?)?.data?.let { arrayOf(it) }
            } else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        field.set(null, provider)
        try { block() } finally { field.set(null, null) }
    }

    @Test
    fun fileChooserOpensPickerAndAnswersEachCallbackOnce() = withWebViewStatics {
        val activity = launch()
        val web = webView(activity)
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Pair<String, Array<Uri>?>>()

        // Multiple mode must set EXTRA_ALLOW_MULTIPLE on the ACTION_OPEN_DOCUMENT picker.
        chrome.onShowFileChooser(web, ValueCallback { answers.add("first" to it) }, Params(FileChooserParams.MODE_OPEN_MULTIPLE))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Opening a second chooser while the first is pending answers the first with null, so no
        // callback is left waiting or answered twice.
        chrome.onShowFileChooser(web, ValueCallback { answers.add("second" to it) }, Params(FileChooserParams.MODE_OPEN))
        assertEquals(listOf("first" to null), answers)
        val second = shadowOf(activity).nextStartedActivityForResult.intent
        assertFalse(second.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        val picked = Uri.parse("content://docs/1")
        // A single pick arrives as the result intent's data and is parsed through the provider
        // installed above.
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("second", answers[1].first)
        assertArrayEquals(arrayOf(picked), answers[1].second)

        chrome.onShowFileChooser(web, ValueCallback { answers.add("third" to it) }, Params(FileChooserParams.MODE_OPEN))
        // Cancelling still answers the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("third" to null, answers[2])

        chrome.onShowFileChooser(web, ValueCallback { answers.add("fourth" to it) }, Params(FileChooserParams.MODE_OPEN_MULTIPLE))
        val two = arrayOf(Uri.parse("content://docs/2"), Uri.parse("content://docs/3"))
        // Several picks come in ClipData rather than in data. Both URIs must reach the callback in
        // order.
        val clip = ClipData.newRawUri(null, two[0]).apply { addItem(ClipData.Item(two[1])) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(two, answers[3].second)
    }

    @Test
    fun newWindowOpensItsFirstNavigationInAnotherApp() {
        val activity = launch()
        val web = webView(activity)
        // The transport carries the child WebView back to the caller, as WebView does for
        // window.open.
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)

        // Returning true accepts the new window. Its first navigation is then sent to another app
        // through ACTION_VIEW instead of loading inside the child.
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        val child = transport.webView
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, "https://other.example/doc"))

        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/doc", view.dataString)
    }

    @Test
    fun cameraAndMicRequestsGetWhatTheOsAllows() {
        val activity = launch()
        val chrome = shadowOf(webView(activity)).webChromeClient
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE

        // A resource that needs no OS permission is granted at once.
        val plain = Permission(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        chrome.onPermissionRequest(plain)
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), plain.granted)

        // Audio and video need RECORD_AUDIO and CAMERA, so nothing is granted until the OS
        // answers. With only the microphone allowed, only audio is granted.
        val both = Permission(arrayOf(audio, video))
        chrome.onPermissionRequest(both)
        assertNull(both.granted)
        answerPermissions(activity, Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(audio), both.granted)

        // RECORD_AUDIO is now held, so the same request is granted without asking again.
        val held = Permission(arrayOf(audio))
        chrome.onPermissionRequest(held)
        assertEquals(listOf(audio), held.granted)

        // When the OS allows nothing, the request is denied outright rather than granted an empty
        // list.
        val camera = Permission(arrayOf(video))
        chrome.onPermissionRequest(camera)
        answerPermissions(activity)
        assertTrue(camera.denied)
        assertNull(camera.granted)
    }

    @Test
    fun firstRunDialogShowsOnceAndIsSkippedWhenAllIsGranted() {
        launch()
        // Declining marks the dialog as done and stores both consents as false. The defaults of
        // true here show that the values were really written.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("permissions_done", false))
        assertFalse(prefs.getBoolean("notifications_consent", true))
        assertFalse(prefs.getBoolean("location_consent", true))

        // A second launch does not show the dialog again, so the total stays at one.
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // With the preferences cleared but both permissions already held, no new dialog appears.
        // The run is still marked done, and no consent keys are written.
        prefs.edit().clear().commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(prefs.getBoolean("permissions_done", false))
        assertFalse(prefs.contains("notifications_consent") || prefs.contains("location_consent"))
    }

    @Test
    fun bridgeReportsTheConsentGivenInTheFirstRunDialog() {
        val activity = launch()
        // Reads the object registered under the page's DorroRixNative name. Before any answer both
        // consents report false.
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("DorroRixNative") as DorroRixNativeBridge
        assertFalse(bridge.hasNotificationsConsent() || bridge.hasLocationConsent())

        // Accepting asks the OS, and only the location permissions are allowed here. Location
        // consent turns true while notifications stay false.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        answerPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(prefs.getBoolean("permissions_done", false))
        assertFalse(bridge.hasNotificationsConsent())
        assertTrue(bridge.hasLocationConsent())
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val activity = launch()
        val web = shadowOf(webView(activity))
        // With history, back calls goBack once and keeps the activity open. Without history, the
        // same press finishes it.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
