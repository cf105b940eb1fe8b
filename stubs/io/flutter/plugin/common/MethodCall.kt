// Stand-in for Flutter's MethodCall: a method name and its arguments, as Dart sent them.
package io.flutter.plugin.common

/**
 * argument gives null for arguments that are not a map; Flutter's throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {

    /** The value under [key] when the arguments are a map; null otherwise. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
