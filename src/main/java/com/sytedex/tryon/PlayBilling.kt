package com.sytedex.tryon

import android.os.Build
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONObject

/**
 * The native Google Play purchase path for one-time products.
 *
 * The flow:
 *  1. connect to Play;
 *  2. the website asks, through the bridge, for a purchase with an opaque
 *     account id (Play obfuscatedAccountId);
 *  3. Play shows the native sheet; on success we hand {productId, purchaseToken}
 *     back to window.WebOpsTryOnApp.onPlayPurchase(...);
 *  4. the website consumes the one-time token (consumeAsync) so the same
 *     product can be bought again;
 *  5. outstanding purchases are delivered to the web page again through
 *     [restore].
 *
 * If the app was not installed from Play, every entry point returns
 * immediately and [available] is never true.
 */
class PlayBilling(private val activity: MainActivity) : PurchasesUpdatedListener {

    /** Installed from the Play Store (the installer is Google Play). */
    val installedFromPlay: Boolean = try {
        // Android 11 and newer report the installer through getInstallSourceInfo. Older versions
        // only have the deprecated getInstallerPackageName.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
        else
            @Suppress("DEPRECATION") activity.packageManager.getInstallerPackageName(
                activity.packageName,
            )
        // Only the Play Store installer counts. Sideloaded builds and other stores give false, so
        // every billing entry point returns early.
        installer == "com.android.vending"
    } catch (_: Throwable) {
        // A lookup failure is treated as not installed from Play, not as an error.
        false
    }

    @Volatile private var ready = false

    // A restore() asked before Play connected: remembered so
    // onBillingSetupFinished can run it once the connection is up.
    @Volatile private var restoreWanted = false

    /**
     * The client is built even off Play, but connect() never starts it then.
     */
    private val client: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        // Enables pending purchases for one-time products.
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun connect() {
        // Skips a second connection once one is up. A dropped connection is retried by the next
        // connect() or restore().
        if (!installedFromPlay || ready) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Any non-OK setup code leaves ready false, so buy() reports "unavailable".
                ready = result.responseCode == BillingClient.BillingResponseCode.OK
                // Honour a deferred restore(): connection is up, run the query now.
                if (ready && restoreWanted) restore()
            }

            // After a disconnect, buy() reports "unavailable" and restore() reconnects before
            // querying.
            override fun onBillingServiceDisconnected() {
                ready = false
            }
        })
    }

    /** True once a website purchase can actually be started through Play. */
    fun available(): Boolean = installedFromPlay && ready

    /**
     * Returns nothing. The outcome reaches the page later through onPlayPurchase or
     * onPlayPurchaseFailed.
     */
    fun buy(productId: String, accountId: String) {
        if (!available()) return fail("unavailable")
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                ),
            )
            .build()
        client.queryProductDetailsAsync(params) { result, details ->
            val product = details.productDetailsList.firstOrNull()
            // An unknown product id gives an empty list, not an error code, so both cases end
            // here.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || product == null) {
                Diag.error(
                    activity,
                    "playBilling",
                    IllegalStateException("product $productId: ${result.debugMessage}"),
                )
                // The page cannot tell a missing product from a missing connection; both report
                // "unavailable".
                fail("unavailable")
                return@queryProductDetailsAsync
            }
            val flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .build(),
                    ),
                )
                .setObfuscatedAccountId(accountId)
                .build()
            // launchBillingFlow needs the UI thread.
            activity.runOnUiThread { client.launchBillingFlow(activity, flow) }
        }
    }

    /**
     * OK with a null list delivers nothing. Several purchases are each delivered.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                purchases.orEmpty().forEach(::deliver)
            // Every code other than OK, cancel and already-owned reports the generic "error".
            BillingClient.BillingResponseCode.USER_CANCELED ->
                fail("cancelled")
            // Already owned: restore so the purchase is delivered again.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                restore()
            else ->
                fail("error")
        }
    }

    /**
     * Re-deliver outstanding purchases to the website.
     */
    fun restore() {
        // Off Play, restore gives the page no callback at all.
        if (!installedFromPlay) return
        // Not connected yet: connect and defer. onBillingSetupFinished re-runs us.
        if (!ready) {
            // Set before connect() so the setup callback sees it when the connection comes up.
            restoreWanted = true
            connect()
            return
        }
        // Cleared before querying, so a later setup callback does not repeat this restore.
        restoreWanted = false
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            purchases.forEach(::deliver)
        }
    }

    /** Consumes a one-time purchase so the product can be bought again. */
    fun consume(purchaseToken: String) {
        // Dropped without a callback when not connected. The consume result is ignored, so the
        // page gets no confirmation either way.
        if (!ready) return
        client.consumeAsync(
            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
        ) { _, _ -> }
    }

    private fun deliver(purchase: Purchase) {
        // A PENDING purchase reports "pending" and withholds the token. Any other non-purchased
        // state is ignored. A later restore() delivers it once purchased.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING)
                fail("pending")
            return
        }
        // Hand each purchased product to the website; it decides what to grant.
        purchase.products.forEach { productId ->
            activity.runJs("window.WebOpsTryOnApp && WebOpsTryOnApp.onPlayPurchase(${JSONObject.quote(productId)}, ${JSONObject.quote(purchase.purchaseToken)})")
        }
    }

    /**
     * JSONObject.quote makes the reason a valid JS string literal. The window guard skips the call
     * when the page has no WebOpsTryOnApp.
     */
    private fun fail(reason: String) {
        activity.runJs("window.WebOpsTryOnApp && WebOpsTryOnApp.onPlayPurchaseFailed(${JSONObject.quote(reason)})")
    }
}
