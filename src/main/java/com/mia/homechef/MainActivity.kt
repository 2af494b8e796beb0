/*
 * Hosts the Flutter screen, registers generated plugins plus toast and billing channels in
 * onCreate, and ends the billing connection in onDestroy.
 */
package com.mia.homechef

import android.os.Bundle

import io.flutter.app.FlutterActivity
import io.flutter.plugins.FlutterBillingChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.ToastProviderPlugin

class MainActivity : FlutterActivity() {

    /**
     * Lazy, so the channel, whose constructor reads flutterView, is first built in onCreate after
     * super.onCreate has run.
     */
    private val billingChannel by lazy { FlutterBillingChannel(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)
        ToastProviderPlugin.register(this, flutterView)
        billingChannel.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        billingChannel.onDestroy()
    }
}
