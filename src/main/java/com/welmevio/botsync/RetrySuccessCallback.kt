/*
 * Adapts validateBrokerFinishSuccess to a one-argument message function for the tick started after
 * an error page. It holds the completed flag, status text, result, handler, activity and dialog,
 * so a retry can still succeed.
 */
package com.welmevio.botsync

import android.app.Dialog
import android.os.Handler
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class RetrySuccessCallback(
    private val completed: Ref.BooleanRef,
    private val statusText: TextView,
    private val result: MethodChannel.Result,
    private val handler: Handler,
    private val activity: MainActivity,
    private val dialog: Dialog
) : (String) -> Unit {
    override fun invoke(message: String) {
        validateBrokerFinishSuccess(
            completed, statusText, result, handler, activity, dialog, message
        )
    }
}
