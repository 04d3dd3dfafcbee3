/*
 * Mirrors WebView load progress into the status text, but only while the shared completed flag is
 * false, so a final result message is not overwritten.
 */
package com.welmevio.botsync

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BrokerWebChromeClient(
    private val completed: Ref.BooleanRef,
    private val statusText: TextView
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (!completed.element) {
            statusText.text = "Loading MT5 Web $newProgress%"
        }
    }
}
