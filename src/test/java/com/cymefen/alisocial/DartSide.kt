package com.cymefen.alisocial

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

// Plays the Dart side against a started MainActivity: method calls go through the Flutter
// stand-in's messenger, and the app's own calls to Dart are kept in toDart.
class DartSide(activity: MainActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val toDart = CopyOnWriteArrayList<String>()

    init {
        messenger.dartReceiver = { channel, method, args -> toDart.add("$channel $method $args") }
    }

    // A reply as one line: the success value, "error CODE: message" or "not implemented".
    class Reply(val value: Any?, val line: String) {
        override fun toString() = line
    }

    // A call on its way; its reply is set from whichever thread answers.
    class Pending {
        @Volatile var reply: Reply? = null

        // Runs the main looper until the reply comes or waitMs pass (null then).
        fun await(waitMs: Long = 10_000): Reply? {
            val end = System.currentTimeMillis() + waitMs
            while (reply == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (reply == null) Thread.sleep(5)
            }
            return reply
        }
    }

    fun send(channel: String, method: String, args: Map<String, Any?>? = null): Pending {
        val pending = Pending()
        messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { pending.reply = Reply(result, "$result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                pending.reply = Reply(errorCode, "error $errorCode: $errorMessage")
            }
            override fun notImplemented() { pending.reply = Reply(null, "not implemented") }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return pending
    }

    fun call(channel: String, method: String, args: Map<String, Any?>? = null, waitMs: Long = 10_000) =
        send(channel, method, args).await(waitMs)
}
