// Stand-in for Flutter's MethodCall: a method name and its arguments, as Dart sent them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The value under [key] when the arguments are a map; null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map: $arguments")
    }
}
