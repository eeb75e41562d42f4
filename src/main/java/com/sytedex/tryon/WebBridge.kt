/*
 * Exposes native services to the hosted page as JavaScript-callable methods: it reports version,
 * bubble state and a diagnostics JSON, hands over a one-shot pending capture or shared text, and
 * decodes image data URIs either into the public gallery through MediaStore or into a cache file
 * shared through FileProvider. Sign-in and Play Billing calls are forwarded to helpers held by the
 * activity. Billing outcomes are not return values here; they reach the page later through the
 * onPlayPurchase and onPlayPurchaseFailed callbacks that PlayBilling runs as JavaScript.
 */
package com.sytedex.tryon

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * The `WebOpsTryOnApp` object the hosted page talks to. Every method runs on a
 * background thread (JavaBridge), so nothing here may touch the UI directly.
 */
class WebBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun appVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun isBubbleOn(): Boolean = BubbleService.running

    @JavascriptInterface
    fun setBubble(on: Boolean) = activity.setBubble(on)

    /**
     * Notifications count as allowed below API 33, where POST_NOTIFICATIONS is not a runtime
     * permission. A null last error becomes an empty string, so the key is always present.
     */
    @JavascriptInterface
    fun diagnostics(): String = JSONObject().apply {
        put("overlay", Settings.canDrawOverlays(activity))
        put("running", BubbleService.running)
        put(
            "notifications",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
        )
        put("device", Build.MANUFACTURER + " " + Build.MODEL)
        put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
        put("app", BuildConfig.VERSION_NAME)
        put("error", Diag.last(activity) ?: "")
    }.toString()

    /** A pending capture or shared text, or "" when there isn't one. One-shot. */
    @JavascriptInterface
    fun takePending(): String {
        // take() clears the pending item, so a second call returns "" until something new is
        // queued.
        val pending = Pending.take() ?: return ""
        return JSONObject().apply {
            // The screenshot file is deleted once it has been encoded. mode is added whenever a
            // path exists, even if the file itself is gone.
            pending.screenshotPath?.let { path ->
                File(path).takeIf { it.exists() }?.let {
                    put("image", "data:image/jpeg;base64," + Base64.encodeToString(it.readBytes(), Base64.NO_WRAP))
                    it.delete()
                }
                pending.mode?.let { put("mode", it) }
            }
            // If neither image, mode nor text was added, the JSON is "{}", which is turned into ""
            // below.
            pending.sharedText?.let { put("text", it) }
        }.toString().takeIf { it != "{}" } ?: ""
    }

    /** Save a generated image to the public gallery (Pictures/WebOps Try-On). */
    @JavascriptInterface
    fun saveImage(dataUri: String, fileName: String) {
        // A bad data URI, a null insert or a failed write all end in false and the save_failed
        // toast.
        val saved = runCatching {
            val (mime, bytes) = decode(dataUri)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safeName(fileName, mime))
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/WebOps Try-On",
                )
            }
            val uri = activity.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
            ) ?: error("no uri")
            // A null stream throws on !!, and runCatching turns that into false.
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            true
        }.getOrDefault(false)
        toast(if (saved) R.string.saved else R.string.save_failed)
    }

    /** Hand a generated image to another app through a FileProvider, never a file URL. */
    @JavascriptInterface
    fun shareImage(dataUri: String, fileName: String, text: String) {
        runCatching {
            val (mime, bytes) = decode(dataUri)
            // Files share one directory, so a second share with the same safe name overwrites the
            // first.
            val dir = File(activity.cacheDir, "shared").apply { mkdirs() }
            val file = File(dir, safeName(fileName, mime))
            file.writeBytes(bytes)
            // getUriForFile needs this authority to match a FileProvider declared for the app, or
            // it throws and the failure toast is shown.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                // The read grant lets the chosen app open the content URI without storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(
                Intent.createChooser(shareIntent, activity.getString(R.string.share_title)),
            )
        }.onFailure { toast(R.string.save_failed) }
    }

    /** Plain text share. */
    @JavascriptInterface
    fun shareText(text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_title)))
    }

    /**
     * For "data:image/webp;base64,AAAA", mime is "image/webp". For "data:;base64,AAAA", the blank
     * type falls back to "image/png". A missing prefix or comma throws, which the callers catch.
     */
    private fun decode(dataUri: String): Pair<String, ByteArray> {
        val comma = dataUri.indexOf(',')
        require(dataUri.startsWith("data:") && comma > 0) { "not a data URI" }
        val mime = dataUri.substring(5, comma).substringBefore(';').ifBlank { "image/png" }
        return mime to Base64.decode(dataUri.substring(comma + 1), Base64.DEFAULT)
    }

    /**
     * For "My photo!.png" with image/jpeg, the base is "My-photo-" and the result is
     * "My-photo-.jpg". A mime without '/' gives "png", and the base is cut to 60 characters.
     */
    private fun safeName(name: String, mime: String): String {
        val ext = if (mime == "image/jpeg") "jpg" else mime.substringAfter('/', "png")
        val base = name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._-]"), "-").take(60)
        return (base.ifBlank { "try-on" }) + "." + ext
    }

    /**
     * Toasts must be shown on the UI thread, so the call is posted there from the bridge thread.
     */
    private fun toast(res: Int) =
        activity.runOnUiThread { Toast.makeText(activity, res, Toast.LENGTH_SHORT).show() }

    // Native Google sign-in, started with the server client id the page supplies.
    @JavascriptInterface
    fun googleSignIn(serverClientId: String) = activity.googleSignIn.start(serverClientId)

    // Play Billing; only available when the app is installed from Google Play.
    @JavascriptInterface
    fun playBillingAvailable(): Boolean = activity.playBilling.available()

    /**
     * buyPass returns at once. The outcome comes back through the page callbacks, including
     * "unavailable" when Play is not connected.
     */
    @JavascriptInterface
    fun buyPass(productId: String, accountId: String) =
        activity.playBilling.buy(productId, accountId)

    /** One-time consume, so the same product can be bought again. */
    @JavascriptInterface
    fun consumePurchase(purchaseToken: String) = activity.playBilling.consume(purchaseToken)

    /** Re-delivers outstanding Play purchases to the page. */
    @JavascriptInterface
    fun restorePurchases() = activity.playBilling.restore()

}
