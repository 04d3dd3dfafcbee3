/*
 * Adapts validateBrokerFinishError to the (code, message) function type that validateBrokerTick
 * takes for the normal check path. It carries the same six values as the WebView client, so the
 * tick can end the check with an error.
 */
package com.welmevio.botsync

import android.app.Dialog
import android.os.Handler
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class CheckErrorCallback(
    private val completed: Ref.BooleanRef,
    private val statusText: TextView,
    private val result: MethodChannel.Result,
    private val handler: Handler,
    private val activity: MainActivity,
    private val dialog: Dialog
) : (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        validateBrokerFinishError(
            completed, statusText, result, handler, activity, dialog, code, message
        )
    }
}
