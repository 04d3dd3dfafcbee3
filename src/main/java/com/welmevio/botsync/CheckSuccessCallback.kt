/*
 * Adapts validateBrokerFinishSuccess to a one-argument message function for the normal check path.
 * It holds the completed flag, status text, result, handler, activity and dialog, so a tick can
 * finish the check successfully.
 */
package com.welmevio.botsync

import android.app.Dialog
import android.os.Handler
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

internal class CheckSuccessCallback(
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
