package com.welmevio.botsync

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity from the manifest's launcher intent, as the device does. */
fun launchMainActivity(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The Dart side's view of one call on MainActivity's channel. */
class Reply : MethodChannel.Result {
    var answers = 0
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        answers++
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers++
        this.errorCode = errorCode
        value = errorMessage
    }

    override fun notImplemented() {
        answers++
        errorCode = "notImplemented"
    }

    /** Idles the main looper until the reply has come, for at most a few seconds. */
    fun await(seconds: Int = 5): Reply {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (answers == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return this
    }

    override fun toString() = when {
        answers == 0 -> "(no answer yet)"
        errorCode == "notImplemented" -> "notImplemented"
        errorCode != null -> "error $errorCode: $value"
        else -> "success $value"
    }
}

fun MainActivity.send(method: String, arguments: Any? = null): Reply =
    Reply().also {
        flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), it)
    }

fun MainActivity.call(method: String, arguments: Any? = null): Any? = send(method, arguments).await().value
