// Stand-in for Flutter's BinaryMessenger, which no registry here serves. It carries no bytes:
// it keeps the handler that each channel registered, so that the Dart side can be played by
// calling a method or by starting and cancelling a listener on an event channel.
package io.flutter.plugin.common

/**
 * A class with invokeMethod, listen and cancel here; Flutter's BinaryMessenger is an interface
 * built on send and setMessageHandler.
 */
class BinaryMessenger {
    internal val methodCallHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Plays Dart's invokeMethod on [channel]; a channel with no handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodCallHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Plays Dart's receiveBroadcastStream().listen on [channel]. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    /** Plays the cancel of that Dart subscription. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
