/*
 * Manages app-private files: photo files under the files directory, content URIs that share them
 * through a FileProvider, and a single log file. Each photo is named by a random UUID when it is
 * created and is later looked up by that same string.
 */
package com.obtavan.netnanny.system

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.UUID

object FileManager : ContextAware() {

    /**
     * getUriForFile needs a FileProvider registered under this authority.
     */
    private val FILE_PROVIDER_AUTHORITY = "${context.packageName}.fileprovider"

    @Throws(IOException::class)
    fun createPhotoFile(): File {
        val photoName = "${UUID.randomUUID()}"
        val photoDirPath = "${context.filesDir.absolutePath}${File.separator}$PHOTO_FOLDER"
        // mkdirs creates the photos folder on first use, and createNewFile then makes an empty
        // file under the UUID name.
        return File(photoDirPath)
            .also { it.mkdirs() }
            .let { photoDir -> File(photoDir, photoName) }
            .apply { createNewFile() }
            .apply { deleteOnExit() }
    }

    fun getPhotoFile(uuid: String): File {
        val path = "${context.filesDir.absolutePath}${File.separator}$PHOTO_FOLDER${File.separator}$uuid"
        return File(path)
    }

    @Throws(IOException::class)
    fun readPhotoFile(uuid: String): ByteArray {
        return getPhotoFile(uuid).readBytes()
    }

    fun getUriForFile(file: File): Uri {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    }

    @Throws(IOException::class)
    fun getLogFile(): File {
        val logsDir = context.getDir("logs", Context.MODE_APPEND)
        if (!logsDir.exists()) logsDir.mkdir()
        val logFile = File(logsDir, "default.log.txt")
        val oneGB =  1024L * 1024L * 1024L
        // Once the log grows past 1024^3 = 1,073,741,824 bytes, it is deleted and recreated empty.
        if (logFile.length() > oneGB)
            logFile.delete()
        if (!logFile.exists())
            logFile.createNewFile()
        return logFile
    }

}

private const val PHOTO_FOLDER = "photos"
