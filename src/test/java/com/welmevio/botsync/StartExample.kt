package com.welmevio.botsync

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): launches MainActivity from the launcher intent, then plays the Dart
 * side with the calls in START_CALLS, one a line: a method name, then its arguments as JSON.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = launchMainActivity().get()
        println("MainActivity started; channel ${MainActivity.CHANNEL}")
        val calls = System.getenv("START_CALLS").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
        val replies = calls.map { line ->
            val arguments = line.substringAfter(' ', "").trim()
            line to activity.send(
                line.substringBefore(' '),
                if (arguments.isEmpty()) null else fromJson(JSONTokener(arguments).nextValue()),
            )
        }
        for ((line, reply) in replies) println("$line -> ${reply.await(3)}")
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
