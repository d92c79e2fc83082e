/*
 * Runs the image picking and photo capture flows for an activity and hands each outcome to the
 * presenters on screen. openImage or captureImage launches a picker or camera app with request
 * code 30 or 35. When that returns RESULT_OK, onActivityResult starts a square UCrop session under
 * the code plus one. The crop result is then reported under the original code, together with the
 * cropped file's name. tempPath and resultPath carry file locations between these separate
 * activity results, so onSave and onRestore must be called across activity recreation.
 */
package com.obtavan.netnanny.screens.base

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.obtavan.netnanny.events.CreateFileError
import com.obtavan.netnanny.events.NoCameraAppError
import com.obtavan.netnanny.system.FileManager
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.model.AspectRatio
import java.io.File
import java.io.IOException
import ru.escapetech.zift.parent.screen.MainActivity

class ReturnableResultDelegate(private val host: AppCompatActivity) {
    companion object {
        private const val STATE_TEMP_PATH = "tempPath"
        private const val STATE_RESULT_PATH = "resultPath"

        const val REQUEST_OPEN_IMAGE = 30
        const val REQUEST_CAPTURE_IMAGE = 35
    }

    private var tempPath: String? = null
    private var resultPath: String? = null

    /**
     * Any result other than RESULT_OK is ignored, so no presenter hears of a cancelled picker.
     * Codes other than 30, 31, 35 and 36 are forwarded with their raw Intent.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            // Crop results come back with the originating request code + 1
            when (requestCode) {
                REQUEST_OPEN_IMAGE -> cropImage(
                    requestCode + 1,
                    data?.data ?: Uri.EMPTY
                )
                REQUEST_CAPTURE_IMAGE -> cropImage(
                    requestCode = requestCode + 1,
                    uri = FileManager.getUriForFile(File(tempPath!!))
                )
                REQUEST_OPEN_IMAGE + 1 -> onResult(
                    requestCode = REQUEST_OPEN_IMAGE,
                    result = File(resultPath!!).name
                )
                REQUEST_CAPTURE_IMAGE + 1 -> onResult(
                    requestCode = REQUEST_CAPTURE_IMAGE,
                    result = File(resultPath!!).name
                )
                else -> onResult(requestCode = requestCode, intent = data)
            }
        }
    }

    fun onSave(state: Bundle) {
        state.putString(asStateKey(STATE_TEMP_PATH), tempPath)
        state.putString(asStateKey(STATE_RESULT_PATH), resultPath)
    }

    fun onRestore(state: Bundle) {
        tempPath = state.getString(asStateKey(STATE_TEMP_PATH))
        resultPath = state.getString(asStateKey(STATE_RESULT_PATH))
    }

    private fun onResult(
        requestCode: Int,
        result: String? = null,
        intent: Intent? = null,
        error: Throwable? = null
    ) {
        // Broadcasts to every BaseFragment presenter in the activity's fragment manager and also
        // to MainActivity's presenter. Each receiver therefore also sees request codes it did not
        // start.
        host.supportFragmentManager
            .fragments
            .filterIsInstance<BaseFragment<*>>()
            .forEach { fragment ->
                fragment.presenter?.onResult(requestCode, result, intent, error)
            }

        (host as? MainActivity)?.mainPresenter?.onResult(requestCode, result, intent, error)
    }

    fun captureImage(requestCode: Int) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(host.packageManager)?.also {
                val photoFile: File = try {
                    FileManager.createPhotoFile()
                } catch (ex: IOException) {
                    // Unlike cropImage, failures here are thrown to the caller rather than
                    // reported through onResult. The same applies to NoCameraAppError, raised when
                    // no installed app resolves the capture intent.
                    throw CreateFileError()
                }
                // Stored before launching the camera, because the camera app writes into this file
                // and the later REQUEST_CAPTURE_IMAGE result only has tempPath to find it.
                tempPath = photoFile.absolutePath
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileManager.getUriForFile(photoFile))
                host.startActivityForResult(takePictureIntent, requestCode)
            } ?: throw NoCameraAppError()
        }
    }

    fun openImage(requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply{
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        host.startActivityForResult(intent, requestCode)
    }

    private fun cropImage(requestCode: Int, uri: Uri) {
        val photoFile: File
        try {
            photoFile = FileManager.createPhotoFile()
        } catch (ex: IOException) {
            // Subtracting one maps the crop code back to the picker's code, for example 36 becomes
            // 35, so the error reaches whoever started the capture.
            onResult(requestCode - 1, error = CreateFileError())
            return
        }
        resultPath = photoFile.absolutePath
        UCrop.of(uri, Uri.fromFile(photoFile))
            .withMaxResultSize(480, 480)
            .withOptions(UCrop.Options().apply {
                // A single 1:1 aspect ratio option together with the 480 by 480 limit keeps every
                // crop square and small.
                setAspectRatioOptions(0, AspectRatio("1:1", 1f, 1f))
            })
            .start(host, requestCode)
    }

    /**
     * Prefixes keys with the host's simple class name, for example MainActivity.tempPath, so the
     * saved paths are keyed per host class.
     */
    private fun asStateKey(key: String) = "${host.javaClass.simpleName}.$key"
}
