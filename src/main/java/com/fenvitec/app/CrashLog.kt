/*
 * Records uncaught exceptions to small text files under the app's files directory and reads them
 * back. install chains a handler in front of the existing default handler, which calls record to
 * write the time, thread, exception type, redacted message and up to eight stack frames, then
 * trims the folder. lastCrash returns the file with the greatest name, which is the newest because
 * names embed a sortable timestamp, and clear deletes them all. Disk work is wrapped in
 * runCatching, so failures yield null or do nothing.
 */
package com.fenvitec.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLog {
    private const val TAG = "TayfCrash"
    private const val DIR = "crashes"
    private const val MAX_FILES = 5
    private const val MAX_MESSAGE = 300

    // Any failure while recording is swallowed, and the previous default handler always runs afterwards.
    fun install(ctx: Context) {
        // The installed guard stops a second call from wrapping the handler again, which would
        // record each crash twice.
        if (installed) return
        installed = true
        // The application context is captured so the long-lived handler holds no activity.
        val appCtx = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { record(appCtx, error, thread.name) }
            previous?.uncaughtException(thread, error)
        }
    }

    internal fun record(ctx: Context, error: Throwable, threadName: String): File? = runCatching {
        val dir = File(ctx.filesDir, DIR).apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // Names resolve only to the second, so two crashes in the same second share a file and the
        // later write replaces the earlier.
        val file = File(dir, "crash-$stamp.txt")
        val top = error.stackTrace.take(8).joinToString("\n") { "  at $it" }
        val body = buildString {
            appendLine("time=$stamp")
            appendLine("thread=$threadName")
            appendLine("type=${error.javaClass.name}")
            appendLine("message=${redact(error.message ?: "")}")
            appendLine("frames:")
            append(top)
            appendLine()
        }
        file.writeText(body)
        trim(dir)
        file
    }.getOrNull()

    fun lastCrash(ctx: Context): String? = runCatching {
        val dir = File(ctx.filesDir, DIR)
        dir.listFiles()?.filter { it.isFile }?.maxByOrNull { it.name }?.readText()
    }.getOrNull()

    fun clear(ctx: Context) {
        runCatching { File(ctx.filesDir, DIR).listFiles()?.forEach { it.delete() } }
    }

    // Keeps only the newest MAX_FILES crash files (names sort by timestamp).
    private fun trim(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return
        if (files.size <= MAX_FILES) return
        files.take(files.size - MAX_FILES).forEach { it.delete() }
    }

    @Volatile
    private var installed = false

    // Strip the common personal-data shapes from the exception message before it is written to a file.
    internal fun redact(raw: String): String {
        // Messages are cut to MAX_MESSAGE before the patterns run, and newlines become spaces so
        // the text stays on its single message= line.
        var s = raw.take(MAX_MESSAGE)
        s = s.replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "<email>")
        s = s.replace(Regex("(?i)bearer\\s+[A-Za-z0-9._-]+"), "bearer <token>")
        s = s.replace(Regex("eyJ[A-Za-z0-9._-]{10,}"), "<jwt>")
        s = s.replace(Regex("\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b"), "<id>")
        return s.replace("\n", " ")
    }
}
