package com.mia.homechef

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The host's part, not a test: `mvn -B test -Dtest=StartApp`. Lists remove_ad in the store stand-in,
 * starts the app and plays the Dart side on both channels. It pays nothing and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Listed before the activity starts, so getNoAdPrice answers a price, not an error.
        BillingClient.Store.catalogue.add(SkuDetails("remove_ad", BillingClient.SkuType.SUBS, "NT$90"))
        // Sends Android Log output to the console next to the printed replies.
        ShadowLog.stream = System.out
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterView
        // buyNoAd only opens a flow; nothing settles it, so nothing is bought.
        for (method in listOf("getLocaleCode", "getNoAdPrice", "isNoAdSubscriptionActive", "buyNoAd")) {
            println("native $method: ${view.callFromDart("native", method)}")
        }
        println("plugins/toast showToast: " +
            view.callFromDart("plugins/toast", "showToast", mapOf("message" to "Welcome to HomeChef")))
        println("toast shown: ${ShadowToast.getTextOfLatestToast()}")
        println("calls to Dart: ${view.callsToDart}")
    }
}
