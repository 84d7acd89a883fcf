/*
 * Hosts a WebView that loads the server URL saved by ServerConfigActivity and connects the page to
 * Android for camera and microphone grants, file picking, downloads, new windows and edge-to-edge
 * insets. If no URL is saved, it opens the config screen and finishes instead. Shared fields carry
 * state between the asynchronous steps: pendingFileChooserCallback and pendingPermissionRequest
 * hold the page's request between a WebChromeClient callback and the matching ActivityResult
 * launcher, and the lastInset fields feed injectSafeAreaCss whenever insets change or a page
 * finishes. A native loading overlay is faded out once, when the page finishes, a main-frame error
 * arrives or an 8-second timeout ends, whichever comes first. On first run it asks once for
 * notification and location permissions after layout and stores the outcome in shared preferences.
 */
package com.dorrorix.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Holds the page's file-path callback between onShowFileChooser and the fileChooserLauncher
     * result. Only one is kept at a time, and an older one is answered with null before it is
     * replaced, so no chooser on the page is left waiting.
     */
    private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The single WebView media request that is waiting on the system permission dialog. A newer
     * request denies and replaces it in onPermissionRequest, and runtimePermissionLauncher clears
     * it before answering.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    private var loadingOverlay: FrameLayout? = null
    /**
     * Runs on the main looper, so the delayed hide calls touch the overlay on the UI thread.
     * hideLoadingOverlay clears every callback queued here.
     */
    private val loadingHandler = Handler(Looper.getMainLooper())
    /**
     * Set once the fade starts, so later hide calls from the timeout, onPageFinished or errors
     * return at once.
     */
    private var loadingHidden = false

    // Insets em dp, aplicados como CSS custom properties no WebView.
    // O listener de insets atualiza esses números a partir dos WindowInsets reais.
    private var lastInsetTop: Int = 0
    private var lastInsetBottom: Int = 0
    private var lastInsetLeft: Int = 0
    private var lastInsetRight: Int = 0

    /**
     * Answers the parked WebView request after the system dialog. A requested resource is kept if
     * its Android permission was just granted or is already held, and resources other than audio
     * and video always pass. Example: the page asks for audio and video and the user allows the
     * microphone but refuses the camera, so only RESOURCE_AUDIO_CAPTURE is granted. If nothing is
     * left, the request is denied. If no request is pending, the result is ignored.
     */
    private val runtimePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grantMap ->
        val request = pendingPermissionRequest ?: return@registerForActivityResult
        // Cleared before answering, so a later onPermissionRequest does not call deny on a request
        // that has already been granted.
        pendingPermissionRequest = null
        val resources = request.resources ?: emptyArray()
        val granted = resources.filter { res ->
            when (res) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    grantMap[Manifest.permission.RECORD_AUDIO] == true ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    grantMap[Manifest.permission.CAMERA] == true ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                else -> true
            }
        }
        if (granted.isNotEmpty()) {
            request.grant(granted.toTypedArray())
        } else {
            request.deny()
        }
    }

    private val requiredPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
    )

    /**
     * Ends the first-run prompt. It stores permissions_done and one consent flag each for
     * notifications and location. A permission that is missing from the results map counts as
     * false, for example POST_NOTIFICATIONS below Android 13, or location that was already held
     * and so was not requested. The coarse location result is not stored.
     */
    private val initialPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val prefs = getSharedPreferences(ServerConfigActivity.PREFS_NAME, MODE_PRIVATE)
        prefs.edit()
            .putBoolean("permissions_done", true)
            .putBoolean(
                "notifications_consent",
                results[Manifest.permission.POST_NOTIFICATIONS] == true,
            )
            .putBoolean(
                "location_consent",
                results[Manifest.permission.ACCESS_FINE_LOCATION] == true,
            )
            .apply()
    }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = pendingFileChooserCallback
        // The field is cleared before the callback runs, so a new chooser opened from inside
        // onReceiveValue is not wiped out. Several picked files come back as clip data, which
        // parseResult does not read. parseResult yields null on cancel, which tells the page that
        // nothing was picked.
        pendingFileChooserCallback = null
        val clip = result.data?.clipData
        callback?.onReceiveValue(
            if (result.resultCode == RESULT_OK && clip != null) {
                // The array length equals clip.itemCount, so picking three files hands three URIs
                // to the page, in clip order.
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            } else {
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            },
        )
    }

    /**
     * Setup order matters. The URL check runs before any view work, the window flag is set before
     * the insets listener, and the clients, bridge and settings are all in place before loadUrl or
     * restoreState, so the first page load already uses them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bloqueia abertura se nenhuma URL foi definida. Sem isso o
        // WebView seria lançado mas a página ficaria em branco → confunde.
        val initialUrl = ServerConfigActivity.savedServerUrl(this)
        if (initialUrl == null) {
            startActivity(Intent(this, ServerConfigActivity::class.java))
            // Finishing keeps this activity out of the back stack while the user is on the config
            // screen.
            finish()
            return
        }

        // Edge-to-edge: usamos WindowCompat pra controlar o padding
        // manualmente via CSS injection.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Inicializa com as dimensões das barras do sistema como fallback,
        // até o listener de insets disparar com os valores reais.
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        // getIdentifier returns 0 when the system dimension is not found, and the fallback inset
        // is then 0.
        val statusResId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val navResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusPxRaw = if (statusResId > 0) resources.getDimensionPixelSize(statusResId) else 0
        val navPxRaw = if (navResId > 0) resources.getDimensionPixelSize(navResId) else 0
        lastInsetTop = (statusPxRaw / density).toInt()
        lastInsetBottom = (navPxRaw / density).toInt()

        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        // O WebView participa do edge-to-edge — desabilitamos fitsSystemWindows
        // porque vamos injetar o padding via CSS.
        webView.fitsSystemWindows = false
        // Cor de fundo do WebView igual ao PWA dark — evita flash branco
        // DENTRO do WebView entre o overlay sumir e a página atualizar.
        webView.setBackgroundColor(android.graphics.Color.parseColor("#060A12"))

        // Loading overlay nativo. Hard timeout: escondemos depois de 8s
        // independente do que acontece (rede frouxa, server lento, webview silencioso).
        loadingOverlay = findViewById(R.id.loadingOverlay)
        // This timeout is dropped if the overlay hides sooner, because hideLoadingOverlay clears
        // every callback on loadingHandler.
        loadingHandler.postDelayed({ hideLoadingOverlay() }, 8000)

        // Mostra a versão da build (versionName do manifest, ou "?" se
        // não der pra ler — defensivo).
        try {
            // A null versionName is shown as "?", and an exception from getPackageInfo only leaves
            // the label unset.
            val vname = packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
            findViewById<android.widget.TextView?>(R.id.loadingVersion)?.text = "v$vname"
        } catch (_: Exception) { /* skip */ }

        if (BuildConfig.DEBUG) {
            // Remote inspection of page content is turned on only in debug builds.
            try { WebView.setWebContentsDebuggingEnabled(true) } catch (_: Exception) {}
        }

        // JS bridge para o PWA falar com o nativo.
        webView.addJavascriptInterface(
            DorroRixNativeBridge(applicationContext),
            "DorroRixNative",
        )

        // Converte os insets das barras do sistema e do teclado em dp
        // e reaplica o CSS a cada mudança.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val d = resources.displayMetrics.density.coerceAtLeast(1f)
            val newTop = (bars.top / d).toInt()
            // The bottom inset takes the larger of the navigation bar and the keyboard, so the
            // page's bottom padding grows to clear an open keyboard. Example: a 900 px keyboard at
            // density 3 gives 300 dp.
            val newBottom = (maxOf(bars.bottom, ime.bottom) / d).toInt()
            val newLeft = (bars.left / d).toInt()
            val newRight = (bars.right / d).toInt()
            // Anti-flicker: topo e laterais só são atualizados com valor
            // real (>0); o valor inicial já vem do fallback acima.
            if (newTop > 0) lastInsetTop = newTop
            lastInsetBottom = newBottom  // pode voltar a 0 (ex.: teclado fechado)
            if (newLeft > 0) lastInsetLeft = newLeft
            if (newRight > 0) lastInsetRight = newRight
            injectSafeAreaCss()
            insets
        }
        // Pede a 1ª aplicação de insets explicitamente — sem isso o
        // listener pode só disparar em mudanças (rotação, pull-down).
        webView.post {
            ViewCompat.requestApplyInsets(webView)
        }

        webView.webViewClient = object : WebViewClient() {
            // A new document loses the properties set on the old document's root, so they are
            // injected again here and a fresh inset pass is requested. onPageFinished may fire
            // more than once, and loadingHidden keeps the fade to a single run.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectSafeAreaCss()
                ViewCompat.requestApplyInsets(webView)
                // Esconde o overlay nativo após 250ms, dando tempo de o DOM
                // pintar antes da opacity começar a cair.
                loadingHandler.postDelayed({ hideLoadingOverlay() }, 250)
            }

            // A failed main-frame load hides the overlay at once, so the toast and WebView's own
            // error page are visible.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Só reagimos a erro no main frame. Sub-resources (analytics,
                // CDN) podem falhar sem afetar a experiência do usuário.
                if (request?.isForMainFrame != true) return
                hideLoadingOverlay()
                val msg = error?.description?.toString() ?: "erro desconhecido"
                Toast.makeText(
                    this@MainActivity,
                    "Erro de conexão: $msg",
                    Toast.LENGTH_LONG,
                ).show()
            }

            // Any main-frame HTTP error hides the overlay, but only status 500 and above shows a
            // toast. A null response gives code 0, so no toast is shown.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame != true) return
                hideLoadingOverlay()
                // 5xx indica servidor down/erro de aplicação; só esses geram aviso.
                val code = errorResponse?.statusCode ?: 0
                if (code >= 500) {
                    Toast.makeText(
                        this@MainActivity,
                        "Servidor indisponível ($code)",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        // Suporte a DOWNLOAD nativo — pegamos o download via DownloadManager
        // do Android, salvamos em Downloads/ e mostramos um Toast.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val req = android.app.DownloadManager.Request(Uri.parse(url))
                // Copia cookies do WebView (auth da sessão)
                val cookies = android.webkit.CookieManager.getInstance().getCookie(url)
                if (!cookies.isNullOrEmpty()) {
                    req.addRequestHeader("Cookie", cookies)
                }
                if (!userAgent.isNullOrEmpty()) {
                    req.addRequestHeader("User-Agent", userAgent)
                }
                val filename = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimetype)
                req.setTitle(filename)
                req.setDescription("Baixando do Integrador Omni")
                req.setMimeType(mimetype)
                req.setNotificationVisibility(
                    android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                req.setDestinationInExternalPublicDir(
                    android.os.Environment.DIRECTORY_DOWNLOADS,
                    filename,
                )
                req.allowScanningByMediaScanner()
                val dm = getSystemService(DOWNLOAD_SERVICE) as android.app.DownloadManager
                dm.enqueue(req)
                Toast.makeText(this, "Baixando $filename…", Toast.LENGTH_SHORT).show()
            } catch (exc: Exception) {
                // If building or queueing the request throws, the user sees the error and the URL
                // is handed to an external app through ACTION_VIEW.
                Toast.makeText(this, "Falha ao baixar: ${exc.message}", Toast.LENGTH_LONG).show()
                // Último recurso: tenta abrir a URL num navegador externo
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) { /* desiste */ }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // The previous chooser is closed with null before it is replaced, so its page-side
                // picker gets an empty result and does not wait forever.
                pendingFileChooserCallback?.onReceiveValue(null)
                pendingFileChooserCallback = filePathCallback

                if (filePathCallback == null) {
                    // Returning false without a callback tells WebView the chooser was not
                    // handled.
                    return false
                }

                try {
                    // createIntent builds a picker from the page's accept types. Without params,
                    // any openable document of any type can be picked.
                    val intent = fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        // With multiple selection the picked files come back as clip data, which
                        // fileChooserLauncher reads.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }

                    fileChooserLauncher.launch(intent)
                } catch (exc: Exception) {
                    // If the launch fails, the field is cleared and the callback gets null, so the
                    // page's input does not hang. The method still returns true because the
                    // callback has been answered.
                    pendingFileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                    Toast.makeText(
                        this@MainActivity,
                        "Não foi possível abrir os arquivos: ${exc.message}",
                        Toast.LENGTH_LONG,
                    ).show()
                }

                return true
            }

            // Handles target=_blank and window.open. A detached temporary WebView receives the new
            // window, its first navigation is handed to an external app through ACTION_VIEW, and
            // the view is then removed and destroyed, so the new window is never shown inside this
            // activity.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: android.os.Message?,
            ): Boolean {
                // Criamos um WebView temporário, deixamos o
                // shouldOverrideUrlLoading tratar a navegação, e destruímos.
                if (resultMsg == null) return false
                // WebView passes the new-window transport in resultMsg.obj. Without it there is
                // nothing to attach a view to, so the window is declined.
                val transport = resultMsg.obj as? WebView.WebViewTransport
                    ?: return false
                val tempView = WebView(this@MainActivity).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            v: WebView?,
                            url: String?,
                        ): Boolean {
                            if (!url.isNullOrEmpty()) {
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (_: Exception) {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "Nenhum app pra abrir o arquivo.",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                            // Limpa o WebView temporário
                            (v?.parent as? android.view.ViewGroup)?.removeView(v)
                            v?.destroy()
                            // Returning true stops the temporary view from loading the URL itself.
                            return true
                        }
                    }
                }
                transport.webView = tempView
                // Sending the message hands tempView back to WebView, which loads the new window's
                // target into it and so reaches shouldOverrideUrlLoading above.
                resultMsg.sendToTarget()
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // The work runs on the UI thread because it may launch the permission dialog and
                // change pendingPermissionRequest. Requests with neither audio nor video are
                // granted as they are. Media requests are granted straight away if the Android
                // permissions are held; otherwise only the missing permissions are asked for.
                // Example: audio and video are requested and the camera is already held, so needed
                // contains only RECORD_AUDIO.
                runOnUiThread {
                    val resources = request.resources ?: emptyArray()
                    val wantsAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    val wantsVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

                    if (!wantsAudio && !wantsVideo) {
                        request.grant(resources)
                        return@runOnUiThread
                    }

                    val needed = mutableListOf<String>()
                    if (wantsAudio && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        needed.add(Manifest.permission.RECORD_AUDIO)
                    }
                    if (wantsVideo && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        needed.add(Manifest.permission.CAMERA)
                    }

                    if (needed.isEmpty()) {
                        request.grant(resources)
                    } else {
                        // An older parked request is denied before it is replaced, so it does not
                        // stay unanswered.
                        pendingPermissionRequest?.deny()
                        pendingPermissionRequest = request
                        runtimePermissionLauncher.launch(needed.toTypedArray())
                    }
                }
            }
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        @Suppress("DEPRECATION")
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // An HTTPS page is never allowed to load HTTP subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Permite abrir nova janela (target=_blank, window.open).
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true

        if (savedInstanceState != null) {
            // After recreation, for example on rotation, the saved back/forward history is
            // restored instead of loading initialUrl again.
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(initialUrl)
        }

        // Back first moves through the WebView's history and finishes the activity only when there
        // is nothing left to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )

        // Pede as permissões iniciais depois do primeiro layout do WebView
        webView.post {
            maybeRequestInitialPermissions()
        }
    }

    /**
     * Runs only until permissions_done is stored. That flag is written through the launcher after
     * "Permitir", by "Agora não", or at once when nothing is missing. The dialog cannot be
     * cancelled, so one of the two buttons must be chosen. Example: on Android 12 with no location
     * permission, fine and coarse location are requested and notifications are not.
     */
    private fun maybeRequestInitialPermissions() {
        val prefs = getSharedPreferences(ServerConfigActivity.PREFS_NAME, MODE_PRIVATE)
        if (prefs.getBoolean("permissions_done", false)) return

        // Permissões base: notificação (Android 13+) + localização (LGPD).
        // Áudio/vídeo continuam pedidos sob demanda pelo runtimePermissionLauncher.
        val toRequest = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            toRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            // Android 12 and later expects coarse location to be requested together with fine
            // location.
            toRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (toRequest.isEmpty()) {
            // When nothing is missing, only the done flag is written, and the consent keys stay as
            // they were.
            prefs.edit().putBoolean("permissions_done", true).apply()
            return
        }

        // Explica as permissões antes do diálogo do sistema.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Permissões do Integrador Omni")
            .setMessage(
                "Pra funcionar bem, o Integrador Omni precisa de duas permissões:\n\n" +
                "• Notificações — pra te avisar de novas mensagens mesmo com app fechado.\n\n" +
                "• Localização (LGPD) — pra registrar onde você está durante o " +
                "expediente, ajudando supervisores a coordenar atendimentos em campo. " +
                "Você pode negar e usar normalmente sem essa função."
            )
            .setPositiveButton("Permitir") { _, _ ->
                initialPermissionsLauncher.launch(toRequest.toTypedArray())
            }
            .setNegativeButton("Agora não") { _, _ ->
                prefs.edit()
                    .putBoolean("permissions_done", true)
                    .putBoolean("notifications_consent", false)
                    .putBoolean("location_consent", false)
                    .apply()
            }
            .setCancelable(false)
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate can return before webView is assigned when no URL is saved, so the save is
        // skipped in that case.
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
    }

    override fun onDestroy() {
        // An open chooser is answered with null so the page is not left waiting after the activity
        // goes away.
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = null
        super.onDestroy()
    }

    private fun hasAllRuntimePermissions(): Boolean =
        requiredPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Returns early without setting loadingHidden when there is no overlay. Otherwise it cancels
     * every queued callback, both the 8-second timeout and the 250 ms posts, then fades the
     * overlay over 250 ms and sets it to GONE so it stops covering the WebView.
     */
    private fun hideLoadingOverlay() {
        if (loadingHidden) return
        val overlay = loadingOverlay ?: return
        loadingHidden = true
        loadingHandler.removeCallbacksAndMessages(null)
        overlay.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction { overlay.visibility = View.GONE }
            .start()
    }

    /**
     * Injeta os padding edge-to-edge como CSS custom properties no :root.
     */
    private fun injectSafeAreaCss() {
        // The guard covers calls made before webView is assigned. The four dp insets are written
        // as CSS px values, for example a top inset of 24 becomes '24px' for --app-safe-top. The
        // script catches its own errors and its result is ignored.
        if (!::webView.isInitialized) return
        val js = """
            (function(){
                try {
                    var s = document.documentElement.style;
                    s.setProperty('--app-safe-top', '${lastInsetTop}px');
                    s.setProperty('--app-safe-bottom', '${lastInsetBottom}px');
                    s.setProperty('--app-safe-left', '${lastInsetLeft}px');
                    s.setProperty('--app-safe-right', '${lastInsetRight}px');
                } catch(_){}
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }
}
