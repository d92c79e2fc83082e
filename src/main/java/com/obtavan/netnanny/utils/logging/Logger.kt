/*
 * Keeps a plain-text log in the file supplied by FileManager. logToFile appends timestamped lines,
 * readLog returns the whole file and clearLog deletes it. LogActivity uses the last two to display
 * and clear the log.
 */
package com.obtavan.netnanny.utils.logging

import com.obtavan.netnanny.system.FileManager
import java.io.BufferedWriter
import java.io.FileWriter
import java.text.DateFormat
import java.util.Date

object Logger {

    fun log(clazz: Any, message: String) {
    }

    fun log(message: String) {
    }

    fun logError(clazz: Any, message: String) {
    }

    fun logError(message: String) {
    }

    /**
     * DateFormat is not thread-safe. It is used only inside the synchronized logToFile.
     */
    private val format: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)

    /**
     * Synchronizing on the object keeps concurrent calls from interleaving within a line.
     */
    @Synchronized
    internal fun logToFile(tag: String, message: String) {
        try {
            // Returns silently when FileManager supplies no file. Append mode creates the file if
            // absent, for example after clearLog.
            val logFile = FileManager.getLogFile() ?: return
            BufferedWriter(FileWriter(logFile, true)).use { writer ->
                writer.write(format.format(Date()) + "  " + tag + ": " + message)
                writer.newLine()
                writer.flush()
                writer.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Yields an empty string when there is no file or reading fails.
     */
    internal fun readLog(): String {
        var output: String = ""
        try {
            output = FileManager.getLogFile()?.readText() ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return output
    }

    internal fun clearLog() {
        try {
            FileManager.getLogFile()?.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
