package com.welmevio.botsync

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrokerLoginTest {
    private val activity = launchMainActivity().get()

    private inner class Check {
        val reply = activity.send("validateBroker", mapOf("login" to "5001", "password" to "pa\"ss", "server" to "Demo-Live"))
        val dialog = ShadowDialog.getLatestDialog()
        val webView = (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as WebView
        val loginUrl: String = shadowOf(webView).lastLoadedUrl

        /** Plays a page load that ends at url. */
        fun page(url: String) {
            webView.loadUrl(url)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
        }

        fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    @Test
    fun loggedInPageAnswersSuccessAndClosesTheDialog() {
        val check = Check()
        check.page(check.loginUrl)
        shadowOf(check.webView).webViewClient.onPageFinished(check.webView, "https://terminal.example/loggedin")
        assertEquals("success Broker login verified", check.reply.toString())
        check.advance(2500)
        assertFalse(check.dialog.isShowing)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun failedPagesAnswerTheirErrorCodes() {
        val outcomes = listOf("authorization-failed", "not-supported", "ssl").map { page ->
            val check = Check()
            if (page == "ssl") {
                shadowOf(check.webView).webViewClient.onReceivedSslError(check.webView, null, null)
            } else {
                check.page("https://terminal.example/$page")
            }
            check.reply.errorCode
        }
        assertEquals(listOf("BROKER_LOGIN_INVALID", "BROKER_SERVER_INVALID", "BROKER_SSL_ERROR"), outcomes)
    }

    @Test
    fun loginUrlCarriesLoginAndServerButNotThePassword() {
        val url = Uri.parse(Check().loginUrl)
        assertEquals(listOf("5001", "Demo-Live"), listOf(url.getQueryParameter("login"), url.getQueryParameter("server")))
        assertFalse(url.toString().contains("pa"))
    }

    @Test
    fun errorPageIsLoadedAgainFromTheLoginUrl() {
        val check = Check()
        check.page("https://terminal.example/error")
        check.advance(1100)
        assertEquals(check.loginUrl, shadowOf(check.webView).lastLoadedUrl)
        assertEquals(0, check.reply.answers)
    }

    @Test
    fun loginPageGetsThePasswordUntilTheDeadline() {
        val check = Check()
        check.page(check.loginUrl)
        check.advance(1100)
        assertTrue(shadowOf(check.webView).lastEvaluatedJavascript.contains("p.value=\"pa\\\"ss\""))
        check.advance(61_000)
        assertEquals("BROKER_TIMEOUT", check.reply.errorCode)
    }

    @Test
    fun onlyTheFirstOutcomeAnswers() {
        val check = Check()
        check.page("https://terminal.example/authorization-failed")
        check.page("https://terminal.example/loggedin")
        assertEquals(listOf(1, "BROKER_LOGIN_INVALID"), listOf(check.reply.answers, check.reply.errorCode))
    }
}
