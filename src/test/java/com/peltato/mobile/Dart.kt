/*
 * Test harness that plays the Dart side of the app. Dart launches MainActivity with the launcher
 * intent through Robolectric and takes the messenger from the stub engine. call plays invokeMethod
 * on call_control and captures the answer in a Reply. listen collects call_events into events and
 * forwards each event to onEvent, which is read afresh for every event. Replies and events may be
 * posted to the main looper, so call idles it before returning, and tests idle between steps.
 */
package com.peltato.mobile

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** One reply on call_control: a value, an error, or not implemented. */
data class Reply(val value: Any? = null, val code: String? = null, val message: String? = null, val notImplemented: Boolean = false) {
    override fun toString() = when {
        notImplemented -> "not implemented"
        code != null -> "error $code: $message"
        else -> "$value"
    }
}

/** Launches MainActivity as the launcher does and plays the Dart side through the Flutter stand-in. */
class Dart {
    val app = RuntimeEnvironment.getApplication()
    val activityController: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()
    private val messenger = activityController.get().flutterEngine!!.dartExecutor.binaryMessenger
    val events = mutableListOf<Map<*, *>>()
    var onEvent: (Map<*, *>) -> Unit = {}

    fun listen() = messenger.listen(EVENTS, null) { events += it as Map<*, *>; onEvent(it) }

    fun cancel() = messenger.cancel(EVENTS, null)

    /** Calls [method] and returns its reply once the main looper has run for [wait]. */
    fun call(method: String, arguments: Map<String, Any?>? = null, wait: Duration = Duration.ZERO): Reply? {
        // Stays null if the handler has not answered by the end of the wait; call then returns
        // null, meaning no reply.
        var reply: Reply? = null
        messenger.invokeMethod(CONTROL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(code = errorCode, message = errorMessage) }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        })
        idle(wait)
        return reply
    }

    fun eventNames() = events.map { it["event"] }

    companion object {
        const val CONTROL = "com.peltato/call_control"
        const val EVENTS = "com.peltato/call_events"

        /**
         * idleFor runs the tasks that fall due within wait of looper time; with ZERO it runs only
         * those already due.
         */
        fun idle(wait: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(wait)
    }
}
