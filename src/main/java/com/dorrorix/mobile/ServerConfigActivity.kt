/*
 * Lets the user enter a server address, normalizes it, checks it against that server's
 * /api/version on a background thread, and on success stores it and opens MainActivity. The
 * companion helpers read, write and clear the stored URL under one preferences file and key, so
 * other screens can share it. onCreate prefills any saved URL, wires the button and asks for
 * notification permission on Android 13+. A button tap runs normalize, then validateServer off the
 * main thread, then posts back to the UI thread to save and navigate or show an error.
 */
package com.dorrorix.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Tela de configuracao: usuario informa o endereco do seu servidor.
 *
 * Auto-validacao: GET na url + /api/version. Se 2xx e a resposta identifica um
 * servidor Integrador Omni -> prossegue. Senao -> erro.
 */
class ServerConfigActivity : AppCompatActivity() {

    companion object {
        const val KEY_SERVER_URL = "server_url"
        const val PREFS_NAME = "integrador_omni_prefs"
        const val EXTRA_FORCE = "force_config"
        const val TAG = "DorroRixServerConfig"

        /**
         * A missing key defaults to "", and ifBlank turns blank values into null, so callers only
         * need a null check.
         */
        fun savedServerUrl(context: Context): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val v = prefs.getString(KEY_SERVER_URL, "") ?: ""
            return v.ifBlank { null }
        }

        /**
         * apply writes asynchronously and stores the string exactly as given; onContinue passes
         * the normalized form.
         */
        fun saveServerUrl(context: Context, url: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_SERVER_URL, url).apply()
        }

        fun clearServerUrl(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().remove(KEY_SERVER_URL).apply()
        }
    }

    /**
     * Assigned in onCreate after setContentView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inputUrl: EditText
    private lateinit var btnContinue: Button
    private lateinit var statusText: TextView

    // ActivityResultLauncher pra runtime permission POST_NOTIFICATIONS (Android 13+).
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.i(TAG, "Permissão de notificação: granted=$granted")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // versionName can be null, and any lookup failure falls back to "?"; the value only feeds
        // the log line and the toast.
        val versionName =
            try { packageManager.getPackageInfo(packageName, 0).versionName ?: "?" }
            catch (e: Exception) { "?" }
        Log.i(TAG, "ServerConfigActivity.onCreate — multi-servidor v$versionName package=$packageName")

        // Sempre mostra a tela, mas se ja tem URL salva, pre-preenche.
        // Usuario pode trocar ou simplesmente continuar.
        val savedUrl = savedServerUrl(this)

        // Must run before the findViewById calls below, otherwise they find no views.
        setContentView(R.layout.activity_server_config)
        Toast.makeText(this, "Integrador Omni Mobile v$versionName — configure seu servidor", Toast.LENGTH_LONG).show()

        inputUrl = findViewById(R.id.serverUrlInput)
        btnContinue = findViewById(R.id.serverUrlContinue)
        statusText = findViewById(R.id.serverUrlStatus)

        if (savedUrl != null) {
            inputUrl.setText(savedUrl)
            Log.i(TAG, "URL ja salva: $savedUrl — usuario pode trocar ou continuar")
        }

        btnContinue.setOnClickListener { onContinue() }

        requestNotificationPermissionIfNeeded()
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Log.i(TAG, "Solicitando POST_NOTIFICATIONS")
            // The result is only logged, so denying it never blocks configuring the server.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun onContinue() {
        val raw = inputUrl.text.toString().trim()
        // Blank input is rejected here, without any network call.
        if (raw.isEmpty()) {
            setStatus("Informe a URL do servidor.", isError = true)
            return
        }
        val normalized = normalize(raw)
        setStatus("Validando $normalized …", isError = false)
        // Disabled so a second tap cannot start a parallel validation thread; it is re-enabled on
        // the UI thread for both success and failure.
        btnContinue.isEnabled = false

        thread(name = "validate-server") {
            val (ok, message) = validateServer(normalized)
            // Views may only be touched on the UI thread, so the worker thread posts its result
            // back here.
            runOnUiThread {
                btnContinue.isEnabled = true
                if (ok) {
                    // The URL is persisted only after the server passed validation.
                    saveServerUrl(this, normalized)
                    setStatus("Conectado a $normalized", isError = false)
                    Toast.makeText(this, "Conectado!", Toast.LENGTH_SHORT).show()
                    // Vai pra MainActivity
                    val intent = Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task, and finish drops this screen from the back stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    finish()
                } else {
                    setStatus(message, isError = true)
                }
            }
        }
    }

    private fun setStatus(text: String, isError: Boolean) {
        statusText.text = text
        // A blank message hides the status view instead of leaving an empty gap.
        statusText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        // The ARGB literals exceed Int range as Long values; toInt keeps the bits. Red marks
        // errors, gray marks progress.
        statusText.setTextColor(if (isError) 0xFFEF4444.toInt() else 0xFF9CA3AF.toInt())
    }

    private fun normalize(input: String): String {
        var u = input.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://$u"  // default seguro
        }
        // Remove trailing /
        if (u.endsWith("/")) u = u.trimEnd('/')
        return u
    }

    /**
     * Valida que o endereço e um servidor Integrador Omni via /api/version.
     * Retorna Pair(ok, message). Roda em thread bg.
     */
    private fun validateServer(url: String): Pair<Boolean, String> {
        return try {
            // normalize has already removed trailing slashes, so the path joins with a single
            // slash.
            val endpoint = URL("$url/api/version")
            val conn = endpoint.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // 8 seconds each for connect and read; expiry raises SocketTimeoutException, which is
            // handled below.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")

            val code = conn.responseCode
            // Non-2xx codes return here, before the body is read, so only successful responses are
            // parsed as JSON. The connection is closed first, so its socket is not left open.
            if (code !in 200..299) {
                conn.disconnect()
                return Pair(false, "Servidor respondeu HTTP $code. Verifique a URL.")
            }

            // use closes the reader. A non-JSON body makes JSONObject throw, which lands in the
            // generic Exception branch.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val name = json.optString("name", "")
            // Both checks must pass: ok must be true and name must contain the product name,
            // ignoring case. Missing fields default to false and "".
            val ok = json.optBoolean("ok", false)
            if (ok && name.contains("Integrador Omni", ignoreCase = true)) {
                Pair(true, "ok")
            } else {
                Pair(false, "Endereço respondeu, mas não parece ser um servidor Integrador Omni.")
            }
        } catch (e: java.net.UnknownHostException) {
            Pair(false, "Endereço não encontrado. Verifique a URL.")
        } catch (e: javax.net.ssl.SSLException) {
            Pair(false, "Falha SSL. Servidor precisa ter certificado válido (HTTPS).")
        } catch (e: java.net.SocketTimeoutException) {
            Pair(false, "Tempo esgotado. Servidor não respondeu.")
        } catch (e: Exception) {
            Pair(false, "Erro ao validar: " + (e.message ?: e.javaClass.simpleName))
        }
    }
}
