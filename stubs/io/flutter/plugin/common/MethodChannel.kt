// Stand-in for Flutter's MethodChannel: registers its handler on the messenger under its name.
package io.flutter.plugin.common

/**
 * Has no invokeMethod, so unlike Flutter's MethodChannel it cannot call into Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one method call. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodCallHandlers.remove(name)
        else messenger.methodCallHandlers[name] = handler
    }
}
