/*
 * Lets Picasso load user avatars addressed by URIs from RequestBuilder.build. A request is served
 * first from a JPEG in the cache directory. Otherwise the API is asked for a download URL, the
 * image is fetched through an OkHttp downloader and decoded, and on success it is written to that
 * cache file. load blocks the calling thread until the download finishes.
 */
package com.obtavan.netnanny.system

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.obtavan.netnanny.api.NetNannyApi
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

import java.io.File

class PicassoAvatarRequestHandler(
    private val context: Context
) : RequestHandler() {

    /**
     * HTTP response cache in the cache directory, capped at 250,000,000 bytes.
     */
    private val downloader = OkHttp3Downloader(context.cacheDir, 250_000_000L)

    private fun avatarFile(id: String) = File(context.cacheDir, "$id.jpeg")

    // Avatar URIs carry "userId+avatarId" as their host
    override fun canHandleRequest(data: Request) = data.uri?.host?.split("+")?.let { it.size == 2 } ?: false

    override fun load(request: Request, networkPolicy: Int): Result? {
        val (userId, avatarId) = request.uri?.host?.split("+")?.takeIf { it.size == 2 }?.let { it[0] to it[1] }
            ?: return null
        // The cache name joins both ids with no separator: user u1 and avatar a2 give u1a2.jpeg.
        if (avatarFile(userId+avatarId).exists()) {
            val bytes = avatarFile(userId+avatarId).readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            return Result(bitmap, Picasso.LoadedFrom.DISK)
        } else {
            val bitmap: Bitmap = NetNannyApi.UserApi.getAvatarDownloadUrl(userId, avatarId)
                .map { it.data?.avatarDownloadUrl }
                .map { downloader.load(okhttp3.Request.Builder().url(it).build()).body() }
                .map { it?.bytes() }
                .map { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
                    .also { if (it != null) avatarFile(userId+avatarId).writeBytes(bytes) } }
                .blockingGet()
            return Result(bitmap, Picasso.LoadedFrom.NETWORK)
        }
    }

    class RequestBuilder {
        companion object {
            fun build(userId: String, avatarId: String) = "avatar://$userId+$avatarId"
        }
    }
}
