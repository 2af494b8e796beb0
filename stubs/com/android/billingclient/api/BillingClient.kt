// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// a store on this machine, with only what FlutterBillingChannel calls. Nothing is bought unless a
// test's own call to Store.settle pays.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

import java.util.UUID

data class BillingResult(val responseCode: Int, val debugMessage: String = "")

data class SkuDetails(val sku: String, val type: String, val price: String)

data class Purchase(val sku: String, val type: String, val purchaseToken: String) {
    /**
     * This is fixed at PURCHASED here, while the library's Purchase reports the state the store
     * gives, which can be pending.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

// Each params class is its own builder.
class SkuDetailsParams {
    var skusList = listOf<String>()
    var type = ""
    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
    fun setType(type: String) = apply { this.type = type }
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    lateinit var skuDetails: SkuDetails
    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

class AcknowledgePurchaseParams {
    var purchaseToken = ""
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this
    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

class BillingClient private constructor() {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    /** The store, held once for the process. */
    object Store {
        val catalogue = mutableListOf<SkuDetails>()
        val owned = mutableListOf<Purchase>()
        var openFlow: Pair<SkuDetails, PurchasesUpdatedListener>? = null

        /** A test's own call: settles the open flow; with OK the product is bought. */
        fun settle(result: BillingResult) {
            val (details, listener) = openFlow ?: return
            openFlow = null
            val bought = if (result.responseCode == BillingResponseCode.OK)
                mutableListOf(Purchase(details.sku, details.type, UUID.randomUUID().toString())) else null
            bought?.let { owned.addAll(it) }
            listener.onPurchasesUpdated(result, bought)
        }

        fun clear() {
            catalogue.clear()
            owned.clear()
            openFlow = null
        }
    }

    private lateinit var listener: PurchasesUpdatedListener
    var isReady = false
        private set

    fun enablePendingPurchases() = this
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun build() = this

    /**
     * This reports OK at once and synchronously, while the library connects to the Play service
     * asynchronously.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * This ignores the feature asked for and answers OK whenever connected, unlike the library.
     */
    fun isFeatureSupported(feature: String) =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResponseCode.OK, Store.owned.filter { it.type == skuType })

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: (BillingResult, List<SkuDetails>) -> Unit) =
        listener(BillingResult(BillingResponseCode.OK),
            Store.catalogue.filter { it.sku in params.skusList && it.type == params.type })

    /**
     * This ignores the activity and shows no purchase screen; it only records the open flow for
     * Store.settle.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Store.openFlow = params.skuDetails to listener
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) =
        listener(BillingResult(if (Store.owned.any { it.purchaseToken == params.purchaseToken })
            BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))

    companion object {
        fun newBuilder(context: Context) = BillingClient()
    }
}
