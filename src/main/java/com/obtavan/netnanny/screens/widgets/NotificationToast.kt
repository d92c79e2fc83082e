/*
 * Shows custom in-app toast notifications built through Builder. show() records the toast and its
 * click action in the companion object and may wait for a Picasso image load. reallyShow() then
 * inflates one of two layouts, fills in the title, text and icon, and positions and shows the
 * toast. The companion holds a single current toast, click action and top offset, shared by all
 * builders. The host forwards MotionEvents to handleTouchEvent, which cancels the toast on a touch
 * within its horizontal span and runs the click action only if the touch also lands inside it
 * vertically.
 */
package com.obtavan.netnanny.screens.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.visible
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.lang.ref.WeakReference
import ru.escapetech.zift.parent.R

class NotificationToast private constructor() {

    enum class Type {
        DEFAULT,
        ERROR,
        INFO,
        SUCCESS,
    }

    companion object {
        /**
         * This is the y offset for DEFAULT toasts, which are pinned to the top, and it stays 0
         * until setTopY is called.
         */
        private var topY: Int = 0
        /**
         * reallyShow displays a builder's toast only while it is still this one, so a newer show()
         * suppresses an older toast that is still waiting for its image.
         */
        private var lastToast: Toast? = null
        /**
         * Held weakly; lastClickActionHolder keeps the click action itself alive while a toast is
         * still showing.
         */
        private var lastClickAction: WeakReference<(() -> Unit)?>? = null
        private var lastClickActionHolder: (() -> Unit)? = null
        /**
         * This keeps the Picasso target referenced while the image loads, because Picasso holds
         * targets weakly and the callback could otherwise be collected before it fires.
         */
        private var lastImageTarget: Target? = null

        fun cancel() {
            lastToast?.cancel()
            // Clearing this also stops a builder that is waiting on an image from showing later,
            // since reallyShow requires its toast to be lastToast.
            lastToast = null
        }

        fun setTopY(topY: Int) {
            NotificationToast.topY = topY
        }

        /**
         * Returns true only for a touch inside the shown toast view. A touch within its x range
         * but outside its y range still cancels the toast and drops the action, but returns false.
         * Touches outside the x range change nothing.
         */
        @SuppressLint("ClickableViewAccessibility")
        fun handleTouchEvent(event: MotionEvent): Boolean {
            var result = false

            lastToast?.let {
                var view: View? = null

                it.view?.let {
                    // Only a toast whose view is currently shown is considered.
                    if (it.isShown) {
                        view = it
                    }
                }

                view?.let { v ->
                    val startX = v.x
                    val endX = v.x + v.width
                    val clickX = event.x

                    if (clickX >= startX && clickX <= endX) {
                        val startY = v.y
                        val endY = v.y + v.height
                        val clickY = event.y
                        val clickIn = clickY >= startY && clickY <= endY

                        lastToast?.cancel()
                        if (clickIn) {
                            lastClickAction?.get()?.invoke()
                        }
                        // The action is dropped after one touch, so it runs at most once.
                        lastClickAction = null
                        lastClickActionHolder = null

                        if (clickIn) {
                            result = true
                        }
                    }
                }
            }

            return result
        }
    }

    class Builder(private val context: Context) {
        private var image: String? = null
        private var text: String? = null
        private var title: String? = null

        private var bitmap: Bitmap? = null
        private var type: Type = Type.DEFAULT
        /**
         * When true, a DEFAULT toast with an image appears only after the bitmap load ends. When
         * false it appears at once and the image is loaded into its ImageView afterwards.
         */
        private var waitForImage: Boolean = true
        /**
         * Created with an empty text (the host's Toast refuses null); the message is shown through
         * the custom view set in reallyShow, not this text.
         */
        private var toast = Toast.makeText(context, "", Toast.LENGTH_LONG)
        private var clickAction: WeakReference<(() -> Unit)?>? = null
        /**
         * This strong reference keeps the lambda held weakly by clickAction from being collected.
         */
        private var clickActionHolder: (() -> Unit)? = null

        fun setMessage(text: String?): Builder {
            this.text = text
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setWaitForImage(wait: Boolean): Builder {
            this.waitForImage = wait
            return this
        }

        fun setImage(image: String?): Builder {
            this.image = image
            return this
        }

        fun setClickAction(action: () -> Unit): Builder {
            this.clickAction = WeakReference(action)
            this.clickActionHolder = action
            return this
        }

        /**
         * ERROR, INFO and SUCCESS toasts never wait for an image, because show waits only for
         * DEFAULT.
         */
        fun showError() {
            this.type = Type.ERROR
            this.show()
        }

        fun showInfo() {
            this.type = Type.INFO
            this.show()
        }

        fun showSuccess() {
            this.type = Type.SUCCESS
            this.show()
        }

        fun show() {
            // The builder registers before any image load, so a later show() from another builder
            // replaces this toast and click action even if this one has not appeared yet.
            NotificationToast.lastClickAction = this.clickAction
            NotificationToast.lastClickActionHolder = this.clickActionHolder
            NotificationToast.lastToast = toast

            // Both success and failure of the load lead to reallyShow. On failure bitmap stays
            // null, and the DEFAULT branch below asks Picasso to load the image again, straight
            // into the view.
            if (waitForImage && image != null && type == Type.DEFAULT) {
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        this@Builder.bitmap = bitmap
                        reallyShow()
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        reallyShow()
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }
                NotificationToast.lastImageTarget = target
                Picasso.get().load(image).transform(CircleTransformation()).into(target)
            } else {
                reallyShow()
            }
        }

        private fun reallyShow() {
            val lastToast = lastToast
            if (lastToast != null) {
                // A toast that has been replaced or cancelled since show() is not displayed.
                val shownToast = if (toast == lastToast) lastToast else null

                shownToast?.run {
                    val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                            .inflate(if (type == Type.DEFAULT) R.layout.toast_notification else R.layout.toast_info, null)

                    view.findViewById<TextView>(R.id.title)?.run {
                        this.text = title
                        visible(this, title != null)
                    }

                    view.findViewById<TextView>(R.id.text)?.run {
                        this.text = this@Builder.text
                        visible(this, this@Builder.text != null)
                    }

                    if (type == Type.DEFAULT) {
                        // DEFAULT toasts start raised by context.dp(56f) and slide down to their
                        // place after a 100 ms delay, over 150 ms.
                        view.translationY = -context.dp(56f)
                        view.animate().translationY(0f)
                                .setStartDelay(100)
                                .setDuration(150)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .start()

                        // Pinned to the top at topY and stretched across the full width.
                        setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, topY)
                    } else {
                        // Other types keep the toast's current gravity and move up by
                        // context.dp(48f) from its current yOffset.
                        setGravity(gravity or Gravity.FILL_HORIZONTAL, 0, (yOffset - context.dp(48f)).toInt())
                    }

                    // The inflated view replaces the empty-text view that makeText created.
                    setView(view)

                    // bitmap is set only by the image load in show, so it already has the circle
                    // transformation applied.
                    if (bitmap != null) {
                        view.findViewById<ImageView>(R.id.imageView)?.run {
                            setImageBitmap(bitmap)
                        }
                    } else {
                        when (type) {
                            Type.ERROR -> view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_exclamation)
                            Type.INFO -> view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_alert_primary)

                            Type.SUCCESS -> view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_alert_primary)

                            // Reached for DEFAULT without a bitmap, either because waitForImage
                            // was false, no image was waited on, or the earlier load failed.
                            Type.DEFAULT -> Picasso.get().load(image).transform(CircleTransformation()).into(view.findViewById<ImageView>(R.id.imageView))
                        }
                    }

                    // Inside the run block this is Toast.show on the shown toast, not
                    // Builder.show.
                    show()
                }
            }
        }
    }

    fun create(context: Context) = Builder(context)
}
