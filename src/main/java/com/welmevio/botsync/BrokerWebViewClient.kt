/*
 * Watches the WebView that loads MT5 Web and turns each finished page into an outcome for the
 * pending Flutter call. Outcomes go through validateBrokerFinishSuccess or
 * validateBrokerFinishError, which receive the shared completed flag, the status text, the
 * MethodChannel result, the handler, the activity and the dialog. When the URL gives no verdict,
 * control passes to activity.validateBrokerTick with the password, login URL and deadline, plus a
 * callback pair that finishes the same way.
 */
package com.welmevio.botsync

import android.app.Dialog
import android.net.http.SslError
import android.os.Handler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class BrokerWebViewClient(
    private val completed: Ref.BooleanRef,
    private val statusText: TextView,
    private val result: MethodChannel.Result,
    private val handler: Handler,
    private val activity: MainActivity,
    private val dialog: Dialog,
    private val password: String,
    private val loginUrl: String,
    private val deadlineMs: Long
) : WebViewClient() {
    override fun onReceivedSslError(
        view: WebView?,
        sslHandler: SslErrorHandler?,
        error: SslError?
    ) {
        // Cancelling refuses to continue over the failing certificate, and the check is reported
        // as failed with BROKER_SSL_ERROR.
        sslHandler?.cancel()
        validateBrokerFinishError(
            completed, statusText, result, handler, activity, dialog,
            "BROKER_SSL_ERROR",
            "Secure connection to MT5 failed. Check your connection and try again."
        )
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // The loaded URL tells the login outcome; otherwise keep polling.
        val loadedUrl = url ?: ""
        // Markers are tested as substrings in order, so a URL holding both "loggedin" and "error"
        // counts as success, and the broad "error" marker applies only when none of the three
        // earlier ones match.
        when {
            loadedUrl.contains("loggedin") -> {
                validateBrokerFinishSuccess(
                    completed, statusText, result, handler, activity, dialog,
                    "Broker login verified"
                )
            }
            loadedUrl.contains("authorization-failed") -> {
                validateBrokerFinishError(
                    completed, statusText, result, handler, activity, dialog,
                    "BROKER_LOGIN_INVALID",
                    "Wrong broker login or password"
                )
            }
            loadedUrl.contains("not-supported") -> {
                validateBrokerFinishError(
                    completed, statusText, result, handler, activity, dialog,
                    "BROKER_SERVER_INVALID",
                    "Wrong broker server"
                )
            }
            // An error page does not end the check; it starts another tick with the Retry
            // callbacks, which finish exactly like the Check pair below.
            loadedUrl.contains("error") -> {
                statusText.text = "Still checking MT5 login"
                activity.validateBrokerTick(
                    view, password, loginUrl, deadlineMs, statusText, handler,
                    RetrySuccessCallback(
                        completed, statusText, result, handler, activity, dialog
                    ),
                    RetryErrorCallback(
                        completed, statusText, result, handler, activity, dialog
                    )
                )
            }
            else -> {
                // Any other page is handed to validateBrokerTick along with the credentials, login
                // URL and deadlineMs.
                statusText.text = "Checking MT5 login"
                activity.validateBrokerTick(
                    view, password, loginUrl, deadlineMs, statusText, handler,
                    CheckSuccessCallback(
                        completed, statusText, result, handler, activity, dialog
                    ),
                    CheckErrorCallback(
                        completed, statusText, result, handler, activity, dialog
                    )
                )
            }
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame errors are shown; sub-resource failures are ignored.
        if (request.isForMainFrame && !completed.element) {
            // This warning is not final, because completed is left untouched and a later
            // onPageFinished can still replace the text.
            statusText.text = "MT5 Web load warning: code=${error.errorCode} ${error.description}"
        }
    }
}
