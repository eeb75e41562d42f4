package com.sytedex.tryon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView

/** The hosted page in a full-screen WebView, with [WebBridge] as `WebOpsTryOnApp`. */
class MainActivity : Activity() {

    private lateinit var webView: WebView

    /** Made on first use, once the activity has its context. */
    val playBilling by lazy { PlayBilling(this) }

    val googleSignIn = GoogleSignIn(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(WebBridge(this@MainActivity), "WebOpsTryOnApp")
        }
        setContentView(webView)
        // Text shared from another app waits for the page's takePending().
        if (intent.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT)?.let(Pending::share)
        playBilling.connect()
        webView.loadUrl(BuildConfig.BASE_URL)
    }

    /** Callers are on background threads. */
    fun runJs(js: String) = runOnUiThread { webView.evaluateJavascript(js, null) }

    /** The bridge calls this off the UI thread. Only the settings grant the overlay. */
    fun setBubble(on: Boolean) = runOnUiThread {
        val service = Intent(this, BubbleService::class.java)
        if (!on) {
            stopService(service)
        } else if (!Settings.canDrawOverlays(this)) {
            val thisApp = Uri.parse("package:$packageName")
            AlertDialog.Builder(this)
                .setTitle(R.string.overlay_title)
                .setMessage(R.string.overlay_message)
                .setPositiveButton(R.string.overlay_continue) { _, _ ->
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, thisApp))
                }
                .setNeutralButton(R.string.overlay_app_info) { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, thisApp))
                }
                .show()
        } else {
            // Without it, Android 13+ hides the notification and its turn-off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
            startForegroundService(service)
        }
    }
}
