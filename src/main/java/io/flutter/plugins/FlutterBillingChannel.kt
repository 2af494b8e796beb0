/*
 * Bridges Google Play Billing subscriptions to Flutter over the "native" method channel. onCreate
 * installs the call handler and starts a connection, and once setup succeeds, existing
 * subscriptions are queried and the remove_ad product details are loaded into noAdDetail.
 * Purchases from that query or from onPurchasesUpdated go through processPurchases, which
 * acknowledges completed ones. A successful acknowledgement of remove_ad sets isNoAdActive and
 * notifies Dart. Dart reads the price and the active flag from this shared state and starts
 * purchases through launchBillingFlow.
 */
package io.flutter.plugins

import android.app.Activity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

import timber.log.Timber

class FlutterBillingChannel(private val flutterActivity: FlutterActivity): PurchasesUpdatedListener {

    companion object {
        private const val CHANNEL_NAME = "native"
        private const val SKU_REMOVE_AD = "remove_ad"
    }

    /**
     * Built during construction from flutterView. The same channel carries incoming Dart calls and
     * the notifications sent back to Dart.
     */
    private val methodChannel: MethodChannel =  MethodChannel(flutterActivity.flutterView, CHANNEL_NAME)

    /**
     * Until setup finishes and the product query returns, calls from Dart find noAdDetail null.
     */
    fun onCreate() {
        methodChannel.setMethodCallHandler(methodHandler)
        connectToPlayBillingService()
    }

    fun onDestroy() {
        client.endConnection()
    }

    /**
     * Dispatches Dart calls by name, and every branch answers result once. buyNoAd and restoreAd
     * reply success at once, because the purchase outcome arrives later through
     * onPurchasesUpdated.
     */
    private val methodHandler = MethodChannel.MethodCallHandler{ methodCall, result ->
        Timber.d("method = ${methodCall.method}")
        when (methodCall.method) {
            "getNoAdPrice" -> {
                // Fails with code 1 when details have not loaded or remove_ad was not among the
                // returned products.
                if (noAdDetail != null)
                    result.success(noAdDetail!!.price)
                else
                    result.error("1", "沒有商品", null)
            }
            "buyNoAd" -> {
                launchBillingFlow(flutterActivity)
                result.success(null)
            }
            "restoreAd" -> {
                launchBillingFlow(flutterActivity)
                result.success(null)
            }
            "isNoAdSubscriptionActive" -> {
                // Sends null until a query or an acknowledgement has set the flag, so Dart can see
                // three states.
                result.success(isNoAdActive)
            }
            "getLocaleCode" -> {
                // Replies with a two-item list of language then country, e.g. en and US for an
                // English US locale.
                result.success(arrayListOf(Locale.getDefault().language, Locale.getDefault().country))
            }
            else -> result.notImplemented()
        }
    }

    private val skuList = listOf(SKU_REMOVE_AD, "get_10_coins")
    private var noAdDetail: SkuDetails? = null
    /**
     * Null means unknown. It is set false only when the subscription query returns no purchases,
     * and true only after remove_ad is acknowledged. A non-empty list without remove_ad, or a
     * failed acknowledgement, leaves it unchanged.
     */
    private var isNoAdActive:Boolean? = null

    /**
     * setListener(this) routes the results of launchBillingFlow to onPurchasesUpdated.
     */
    private val client: BillingClient = BillingClient.newBuilder(flutterActivity)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    private fun connectToPlayBillingService() {
        client.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.d("onBillingSetupFinished.OK")
                    // Both run only after a successful setup: the synchronous purchase query
                    // completes before the asynchronous product query is issued.
                    queryPurchaseAsync()
                    loadProducts()
                } else {
                    Timber.e("onBillingSetupFinished => ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.d("onBillingServiceDisconnected")
                // Starts a new connection immediately on each disconnect, with no delay or limit.
                connectToPlayBillingService()
            }
        })
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Timber.d("onPurchasesUpdated, result = $result")
        when {
            // An OK result with a null list falls through to the next branch and is reported as an
            // error. USER_CANCELED sends nothing to Dart.
            result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                processPurchases(purchases.toSet())
                // Sent as soon as acknowledgements are requested, so it can precede
                // noAdSubscriptionActiveStateChanged. It is also sent when the purchases are only
                // pending.
                methodChannel.invokeMethod("androidSubscriptionSuccess", null)
            }
            result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED -> {
                methodChannel.invokeMethod("androidSubscriptionError", result.debugMessage)
            }
        }
    }

    private fun queryPurchaseAsync() {
        if (isSubscriptionSupported()) {
            // queryPurchases returns its result directly rather than through a callback.
            val result = client.queryPurchases(BillingClient.SkuType.SUBS)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val purchasesList = result.purchasesList
                Timber.d("queryPurchaseAsync result ok and list: $purchasesList")
                // An empty list means there is no subscription, so false is sent at once;
                // otherwise the flag waits for remove_ad to be acknowledged.
                if (purchasesList.isEmpty()) {
                    isNoAdActive = false
                    methodChannel.invokeMethod("noAdSubscriptionActiveStateChanged", isNoAdActive)
                }
                processPurchases(purchasesList.toSet())
            } else Timber.e("Failed to queryPurchases => ${result.responseCode}")
        } else Timber.e("subscription is not supported")
    }

    /**
     * Only PURCHASED entries that pass isSignatureValid are acknowledged, and pending ones are
     * just logged.
     */
    private fun processPurchases(purchasesResult: Set<Purchase>) {
        var nonConsumables = HashSet<Purchase>(purchasesResult.size)
        for (purchase in purchasesResult) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> if (isSignatureValid(purchase)) {
                    nonConsumables.add(purchase)
                }
                Purchase.PurchaseState.PENDING -> {
                    Timber.d("Received a pending purchase of SKU: ${purchase.sku}")
                }
                Purchase.PurchaseState.UNSPECIFIED_STATE -> {}
            }
        }
        acknowledgeNonConsumablePurchasesAsync(nonConsumables.toList())
    }

    private fun isSignatureValid(purchase: Purchase) = true

    private fun acknowledgeNonConsumablePurchasesAsync(nonConsumables: List<Purchase>) {
        nonConsumables.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Each purchase gets its own asynchronous acknowledgement, so entitlements are granted
            // one by one as callbacks return.
            client.acknowledgePurchase(params) { billingResult ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> disburseNonConsumableEntitlement(purchase)
                    else -> Timber.e("acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}")
                }
            }
        }
    }

     private fun disburseNonConsumableEntitlement(purchase: Purchase) {
         // Other SKUs, such as get_10_coins, are acknowledged but grant nothing here.
         if (purchase.sku == SKU_REMOVE_AD) {
             isNoAdActive = true
             methodChannel.invokeMethod("noAdSubscriptionActiveStateChanged", isNoAdActive)
         }
    }

    private fun isSubscriptionSupported(): Boolean {
        val billingResult: BillingResult = client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

        return when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                true
            }
            // A lost connection triggers a reconnect and reports unsupported; after a successful
            // setup, queryPurchaseAsync runs again.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
                false
            }
            else -> {
                Timber.w("isSubscriptionSupported() error: ${billingResult.debugMessage}")
                false
            }
        }
    }

    private fun launchBillingFlow(activity: Activity) {
        // Without loaded details this does nothing, while the handler still reports success to
        // Dart.
        noAdDetail?.let {
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(it)
                .build()
            val result = client.launchBillingFlow(activity, billingFlowParams)
            // The response is only logged; the purchase outcome comes through onPurchasesUpdated.
            Timber.d("launchBillingFlow, result = $result")
        }
    }

    private fun loadProducts() {
        // If the client is not ready, the query is skipped with a log, and only a new successful
        // setup runs it again.
        if (client.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()
            client
                .querySkuDetailsAsync(params) { result, skuDetailsList ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Replaced on every successful query, so a response lacking remove_ad
                        // resets it to null.
                        noAdDetail = skuDetailsList
                            .find { it.sku == SKU_REMOVE_AD}
                        skuDetailsList.forEach {
                            Timber.d("SKU Detail = $it")
                        }
                    } else {
                        Timber.e("Failed to querySkuDetailsAsync...result = ${result.debugMessage}")
                    }
                }
        } else {
            Timber.e("Billing Client not ready")
        }
    }

}
