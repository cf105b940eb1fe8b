// Stand-in for Flutter's EventChannel: registers its stream handler on the messenger under its name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /** What the Dart listener receives. */
    fun interface EventSink {
        /**
         * Only success here; Flutter's EventSink also has error and endOfStream.
         */
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name)
        else messenger.streamHandlers[name] = handler
    }
}
