/*
 * Reads standard input line by line and splits each line into a channel, a method and optional
 * JSON arguments. It then calls that channel on a set-up MainActivity through DartSide, waiting up
 * to 5 seconds for a reply. After each reply it prints any calls the app made to Dart since the
 * previous line.
 */
package com.cymefen.alisocial

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The start: MainActivity under Robolectric, with standard input playing the Dart side. Each line
// is `<channel> <method> [<JSON object of arguments>]`; each reply, and each call the app makes
// to Dart, prints as one line. Run by JUnitCore from the README, never by the test run.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        // Index of the next toDart entry to print, so each call to Dart prints once.
        var shown = 0
        println() // after JUnit's own progress mark
        System.`in`.bufferedReader().forEachLine { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size < 2) return@forEachLine
            @Suppress("UNCHECKED_CAST")
            val args = parts.getOrNull(2)?.let { plain(JSONObject(it)) as Map<String, Any?> }
            val reply = dart.call(parts[0], parts[1], args, waitMs = 5_000)
            println(reply ?: "(no reply yet)")
            while (shown < dart.toDart.size) println("to Dart: " + dart.toDart[shown++])
        }
    }

    // JSON objects become maps and arrays lists, as Flutter's codec hands them to the app.
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        // org.json represents a JSON null with this sentinel object, so it is turned into a real
        // null.
        JSONObject.NULL -> null
        else -> v
    }
}
