// Stand-in for Flutter's embedding, which no registry here serves: a method name and its
// arguments, a map of named values when there are several.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
