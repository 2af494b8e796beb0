/*
 * Tests MainActivity under Robolectric by playing the Dart side of its "native" and
 * "plugins/toast" channels through the stub FlutterView, and by driving the stub billing Store.
 * Each test starts from an empty Store, lists remove_ad or seeds an owned purchase, and only then
 * builds the activity, because the activity reads the store while it is set up. A purchase
 * resolves only when a test calls Store.settle after buyNoAd has opened a flow. What the app sends
 * to Dart is checked in callsToDart, and what it answers is checked as a Reply.
 */
package com.mia.homechef

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClient.Store
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import io.flutter.view.FlutterView.Reply

import java.util.Locale

import mia.homechef.HomeChefApp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The call the app records when it reports the subscription state; each start sends one, and
     * it carries false for an empty store.
     */
    private fun active(state: Boolean) = Triple("native", "noAdSubscriptionActiveStateChanged", state)

    /**
     * Store is one object for the whole process, so catalogue, owned and openFlow would otherwise
     * carry over between tests.
     */
    @Before
    fun emptyStore() = Store.clear()

    private fun listRemoveAd() = Store.catalogue.add(SkuDetails("remove_ad", SkuType.SUBS, "NT$90"))

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterView

    @Test
    fun startsWithNothingOwned() {
        val view = start()
        assertTrue(RuntimeEnvironment.getApplication() is HomeChefApp)
        assertTrue(Timber.treeCount() > 0)
        assertEquals(listOf(active(false)), view.callsToDart)
        assertEquals(Reply(false), view.callFromDart("native", "isNoAdSubscriptionActive"))
    }

    @Test
    fun showToastShowsItsMessageOnly() {
        val view = start()
        // Without a message argument, showToast still answers success with no value and shows no
        // toast.
        assertEquals(Reply(), view.callFromDart("plugins/toast", "showToast"))
        assertEquals(0, ShadowToast.shownToastCount())
        view.callFromDart("plugins/toast", "showToast", mapOf("message" to "Saved"))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getNoAdPriceAnswersTheListedPriceOrAnError() {
        // Each start() builds a new activity, so the second call sees remove_ad listed after
        // listRemoveAd.
        assertEquals(Reply(errorCode = "1", errorMessage = "沒有商品"), start().callFromDart("native", "getNoAdPrice"))
        listRemoveAd()
        assertEquals(Reply("NT$90"), start().callFromDart("native", "getNoAdPrice"))
    }

    @Test
    fun buyNoAdReportsWhatTheStoreSettles() {
        listRemoveAd()
        val view = start()
        view.callFromDart("native", "buyNoAd")
        // USER_CANCELED adds nothing to callsToDart, so only the call made at start stays
        // recorded.
        Store.settle(BillingResult(BillingResponseCode.USER_CANCELED))
        assertEquals(listOf(active(false)), view.callsToDart)

        assertEquals(Reply(), view.callFromDart("native", "buyNoAd"))
        assertEquals("remove_ad", Store.openFlow?.first?.sku)
        // Another failing code reaches Dart as androidSubscriptionError, carrying the debug
        // message.
        Store.settle(BillingResult(6, "Item unavailable"))
        assertEquals(Triple("native", "androidSubscriptionError", "Item unavailable"), view.callsToDart.last())

        view.callFromDart("native", "buyNoAd")
        // With OK, settle adds the purchase to Store.owned, and the app then reports active(true)
        // before androidSubscriptionSuccess.
        Store.settle(BillingResult(BillingResponseCode.OK))
        assertEquals(listOf(active(true), Triple("native", "androidSubscriptionSuccess", null)), view.callsToDart.takeLast(2))
        assertEquals(Reply(true), view.callFromDart("native", "isNoAdSubscriptionActive"))
    }

    @Test
    fun restoresAnOwnedSubscription() {
        listRemoveAd()
        // Seeded before start so that the activity finds it while it is set up.
        Store.owned.add(Purchase("remove_ad", SkuType.SUBS, "token"))
        val view = start()
        assertEquals(listOf(active(true)), view.callsToDart)
        assertEquals(Reply(true), view.callFromDart("native", "isNoAdSubscriptionActive"))
        view.callFromDart("native", "restoreAd")
        assertEquals("remove_ad", Store.openFlow?.first?.sku)
    }

    @Test
    fun getLocaleCodeAnswersTheDefaultLocale() {
        Locale.setDefault(Locale.TAIWAN)
        assertEquals(Reply(listOf("zh", "TW")), start().callFromDart("native", "getLocaleCode"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(Reply(notImplemented = true), start().callFromDart("native", "deleteAccount"))
    }
}
