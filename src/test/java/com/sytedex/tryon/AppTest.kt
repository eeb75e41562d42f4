package com.sytedex.tryon

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.provider.Settings
import android.view.ViewGroup
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/** Each job as a user starts it, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION") // Robolectric's getters and withIntent
class AppTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val jpeg = "data:image/jpeg;base64,AQID"
    private var bubble: ServiceController<BubbleService>? = null

    /** MainActivity as Android's launcher starts it, or as another app's share does. */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.webView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("WebOpsTryOnApp") as WebBridge
    private val MainActivity.lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript
    private fun page(call: String) = "window.WebOpsTryOnApp && WebOpsTryOnApp.$call"

    // BubbleService.running lives as long as the process.
    @After
    fun stopBubble() {
        bubble?.destroy()
    }

    @Test
    fun startOpensTheHostedPageWithTheBridgeAndConnectsToPlay() {
        // Installed by Play, whose billing service the phone has.
        val play = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        shadowOf(app.packageManager).apply {
            setInstallSourceInfo(app.packageName, play.packageName, play.packageName)
            addServiceIfNotPresent(play)
            addIntentFilterForService(play, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        }
        val activity = launch()
        assertEquals(play, shadowOf(activity).nextStartedService.component)
        assertEquals(BuildConfig.BASE_URL, shadowOf(activity.webView).lastLoadedUrl)
        assert(activity.webView.settings.javaScriptEnabled)
        assertEquals("1.1.0", activity.bridge.appVersion())
    }

    @Test
    fun sharedTextAndCapturesArePendingOnce() {
        val bridge = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).bridge
        assertEquals("{\"text\":\"hi\"}", bridge.takePending())
        assertEquals("", bridge.takePending())
        val file = File.createTempFile("capture", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        Pending.capture(file.path, "live")
        assertEquals("{\"image\":\"$jpeg\",\"mode\":\"live\"}", bridge.takePending().replace("\\/", "/"))
        assertFalse(file.exists())
    }

    @Test
    fun saveImageAddsAPictureOrToastsItsFailure() {
        val activity = launch()
        activity.bridge.saveImage(jpeg, "my photo.v2.png")
        assertEquals("Saved to Pictures/WebOps Try-On", ShadowToast.getTextOfLatestToast())
        val row = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/WebOps Try-On", row.getAsString(Media.RELATIVE_PATH))
        activity.bridge.saveImage("not a data uri", "x")
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast())
    }

    private fun shared(activity: MainActivity) =
        shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun shareImageHandsOnAFileProviderUri() {
        val activity = launch()
        activity.bridge.shareImage(jpeg, "", "hi")
        val send = shared(activity)
        assertEquals("content://com.sytedex.tryon.files/shared/try-on.jpg", send.extras!!.get(Intent.EXTRA_STREAM).toString())
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT))
        activity.bridge.shareImage(jpeg, "", " ")
        assertFalse(shared(activity).hasExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareTextStartsAChooser() {
        val activity = launch()
        activity.bridge.shareText("hi")
        assertEquals("hi", shared(activity).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun googleSignInHandsTheTokenOrTheFailureToThePage() {
        val activity = launch()
        // The credential service here never answers: the test does.
        activity.bridge.googleSignIn("1-web.apps.googleusercontent.com")
        val token = GoogleIdTokenCredential.Builder().setId("ann@example.com").setIdToken("id-token").build()
        activity.googleSignIn.onResult(GetCredentialResponse(token))
        assertEquals(page("onGoogleSignIn(\"id-token\")"), activity.lastJs)
        activity.googleSignIn.onError(GetCredentialCancellationException())
        assertEquals(page("onGoogleSignInFailed(\"cancelled\")"), activity.lastJs)
        activity.googleSignIn.onError(NoCredentialException())
        assertEquals(page("onGoogleSignInFailed(\"error\")"), activity.lastJs)
    }

    @Test
    fun playBillingReportsToThePage() {
        val activity = launch()
        assertFalse(activity.bridge.playBillingAvailable())
        activity.bridge.buyPass("pass", "account-1")
        assertEquals(page("onPlayPurchaseFailed(\"unavailable\")"), activity.lastJs)
        fun update(code: Int, purchaseState: Int = 0): String? {
            // purchaseState 0 is purchased, 4 pending.
            val purchase = Purchase("""{"productId":"pass","purchaseToken":"t","purchaseState":$purchaseState}""", "")
            activity.playBilling.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), mutableListOf(purchase))
            return activity.lastJs
        }
        assertEquals(page("onPlayPurchase(\"pass\", \"t\")"), update(0))
        assertEquals(page("onPlayPurchaseFailed(\"pending\")"), update(0, 4))
        assertEquals(page("onPlayPurchaseFailed(\"cancelled\")"), update(1))
    }

    /** Turns the bubble on from the page. */
    private fun bubbleOn(activity: MainActivity) {
        ShadowSettings.setCanDrawOverlays(true)
        activity.bridge.setBubble(true)
        bubble = Robolectric.buildService(BubbleService::class.java, shadowOf(activity).nextStartedService).create()
    }

    /** The buttons in the bubble's window. */
    private fun buttons() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        .filterIsInstance<LinearLayout>().flatMap { v -> List(v.childCount) { v.getChildAt(it) as Button } }

    @Test
    fun bubbleTurnsOnAndOff() {
        val activity = launch()
        bubbleOn(activity)
        assertEquals(listOf("Photo", "Live"), buttons().map { it.text.toString() })
        assert(activity.bridge.isBubbleOn())
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val service = bubble!!.get()
        val turnOff = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Turn off", turnOff.title)
        bubble!!.withIntent(shadowOf(turnOff.actionIntent).savedIntent).startCommand(0, 2)
        assert(shadowOf(service).isStoppedBySelf)
        bubble!!.destroy()
        bubble = null
        assertFalse(activity.bridge.isBubbleOn())
        assertEquals(listOf<Button>(), buttons())
        activity.bridge.setBubble(false)
        assertEquals(BubbleService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun withoutOverlayPermissionADialogOpensTheSettings() {
        val activity = launch()
        for ((button, action) in mapOf(
            AlertDialog.BUTTON_POSITIVE to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            AlertDialog.BUTTON_NEUTRAL to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )) {
            activity.bridge.setBubble(true)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals("$action package:com.sytedex.tryon", "${settings.action} ${settings.data}")
        }
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun aBubbleTapAsksConsentAndAFailedCaptureLeavesNothingPending() {
        val activity = launch()
        bubbleOn(activity)
        val buttons = buttons()
        fun tapAndAnswer(button: Button, result: Int, consent: Intent?) {
            button.performClick()
            val capture = Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(bubble!!.get()).nextStartedActivity).setup().get()
            shadowOf(capture).receiveResult(shadowOf(capture).nextStartedActivityForResult.intent, result, consent)
        }
        tapAndAnswer(buttons[0], Activity.RESULT_CANCELED, null)
        assertEquals("Screen capture failed", ShadowToast.getTextOfLatestToast())
        assertEquals("capture: screen capture refused", Diag.last(app))
        tapAndAnswer(buttons[1], Activity.RESULT_OK, Intent())
        val capture = shadowOf(activity).nextStartedService
        assertEquals("live", capture.getStringExtra(BubbleService.EXTRA_MODE))
        // Robolectric's consent holds no projection, so the capture fails.
        bubble!!.withIntent(capture).startCommand(0, 2)
        assertEquals("capture: no media projection", JSONObject(activity.bridge.diagnostics()).getString("error"))
        assertEquals("", activity.bridge.takePending())
    }
}
