package com.dorrorix.mobile

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Ponte JS exposta ao PWA como window.DorroRixNative.
 *
 * Devolve as escolhas do diálogo de permissões iniciais que o MainActivity grava; enquanto
 * não houver escolha, a resposta é false.
 */
class DorroRixNativeBridge(private val context: Context) {

    private val prefs
        get() = context.getSharedPreferences(ServerConfigActivity.PREFS_NAME, Context.MODE_PRIVATE)

    @JavascriptInterface
    fun hasNotificationsConsent(): Boolean = prefs.getBoolean("notifications_consent", false)

    @JavascriptInterface
    fun hasLocationConsent(): Boolean = prefs.getBoolean("location_consent", false)
}
