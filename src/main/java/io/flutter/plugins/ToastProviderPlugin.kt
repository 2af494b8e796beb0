/*
 * Registers a "plugins/toast" method channel on the given messenger that shows a short Android
 * toast with the message Dart sends.
 */
package io.flutter.plugins

import android.content.Context
import android.widget.Toast

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object ToastProviderPlugin {

    private const val ChannelName = "plugins/toast"

    @JvmStatic
    fun register(context: Context, messenger: BinaryMessenger) {
        // Replies success to every call, including unknown methods and a missing or null message,
        // in which case no toast is shown.
        MethodChannel(messenger, ChannelName).setMethodCallHandler { methodCall, result ->
            when (methodCall.method) {
                "showToast" -> {
                    methodCall.argument<String?>("message")?.let {
                        showToast(context, it)
                    }
                }
            }
            result.success(null)
        }
    }

    private fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(context, message, duration).show()
    }
}
