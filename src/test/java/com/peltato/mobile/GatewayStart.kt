/*
 * Runs as a test only to host the app under Robolectric. It launches MainActivity and prints every
 * event. It then takes each space-separated spec in the calls property, calls that method with the
 * parsed key=value arguments, and waits one second of looper time for each reply.
 */
package com.peltato.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/**
 * The app's start: launches MainActivity, prints each call event, calls each method named in
 * -Dcalls ("method:key=value,key=value ...") on call_control and prints its reply.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayStart {

    @Test
    fun start() {
        val dart = Dart()
        dart.onEvent = { println("event: $it") }
        dart.listen()
        for (spec in System.getProperty("calls", "").split(" ").filter { it.isNotBlank() }) {
            val method = spec.substringBefore(':')
            val arguments = spec.substringAfter(':', "").split(',').filter { it.contains('=') }.associate {
                val value = it.substringAfter('=')
                // "muted=true" becomes Boolean true; every other value, numbers included, stays a
                // string.
                it.substringBefore('=') to (value.toBooleanStrictOrNull() ?: value)
            }
            // Runs the main looper long enough for makeCall's delayed dial to reply.
            println("$method$arguments -> ${dart.call(method, arguments, Duration.ofSeconds(1)) ?: "no reply"}")
        }
    }
}
