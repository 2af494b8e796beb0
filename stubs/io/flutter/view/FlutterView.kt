// Stand-in for the Flutter engine's view, which no registry here serves: it renders nothing and is the
// messenger between the app's channels and the Dart side, which the start class and the tests play.
package io.flutter.view

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView : BinaryMessenger {

    data class Reply(
        val value: Any? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val notImplemented: Boolean = false
    )

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The calls that the app made to Dart, in order: (channel, method, arguments). */
    val callsToDart = mutableListOf<Triple<String, String, Any?>>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        callsToDart.add(Triple(channel, call.method, call.arguments))
    }

    /** Dart's side: calls [method] on [channel] and returns what its handler answered. */
    fun callFromDart(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        var reply = Reply(notImplemented = true)
        // Only a synchronous answer is returned; a reply given after onMethodCall returns is lost.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(errorCode = errorCode, errorMessage = errorMessage)
            }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        })
        return reply
    }
}
