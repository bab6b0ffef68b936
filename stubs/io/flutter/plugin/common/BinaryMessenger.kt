// Stand-in for Flutter's BinaryMessenger: keeps each channel's handler by channel name, takes the
// Dart side's method calls to them with their replies, and hands the app's calls to Dart on to
// the Dart side.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/**
 * A class passing decoded method calls in this stub, whereas Flutter's BinaryMessenger is an
 * interface carrying encoded ByteBuffer messages.
 */
class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    // The Dart side's receiver for the app's calls: channel, method, arguments.
    var dartReceiver: ((String, String, Any?) -> Unit)? = null

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // A call from the Dart side; a channel without a handler replies not implemented.
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    fun invokeOnDart(channel: String, method: String, arguments: Any?) {
        dartReceiver?.invoke(channel, method, arguments)
    }
}
