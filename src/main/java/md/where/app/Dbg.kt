package md.where.app

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tiny in-memory log of the last 400 lines; each line is also sent to logcat. */
object Dbg {
    private val lines = ArrayDeque<String>()
    fun log(s: String) = synchronized(lines) {
        val ts = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
        lines.addLast("$ts $s")
        // Oldest lines drop first, so at most 400 remain.
        while (lines.size > 400) lines.removeFirst()
        // Logcat gets the message without the timestamp.
        Log.i("Where", s)
    }
    fun dump(): String = synchronized(lines) { lines.joinToString("\n") }
}
