/*
 * A composite avatar widget that inflates a circular main image, a status icon and two small
 * corner images. setUser drives everything from a User: the avatar picture, the connection-status
 * icon, a sync badge and the dimming. Avatar ids that pass isUUID load through Picasso with
 * PicassoAvatarRequestHandler, while other ids map to bundled drawables. The status icon refreshes
 * on a repeating delay held in statusDisposable, which is disposed at detach and rescheduled at
 * attach. Status and badge output depends on mode, so setMode should come before setUser.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.obtavan.netnanny.greater
import com.obtavan.netnanny.isUUID
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.core.model.getConnectionStatus
import com.obtavan.netnanny.system.PicassoAvatarRequestHandler
import com.obtavan.netnanny.utils.delay
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.reactivex.disposables.Disposable

import ru.escapetech.zift.parent.R

class AvatarView : FrameLayout {
    /**
     * The setter calls setAlpha only when the value actually changes; setting it to true dims to
     * 0.5 whatever the user's state.
     */
    var forceSemitransparent = false
        set(value) {
            if (field != value) {
                field = value
                setAlpha()
            }
        }

    /**
     * Holds the pending status refresh. It stays non-null after disposal so that
     * onAttachedToWindow can tell a refresh was running.
     */
    private var statusDisposable: Disposable? = null
    private var user: User? = null
    // Picasso holds a Target only weakly, so the view keeps the one of its latest load.
    private var imageTarget: Target? = null

    /**
     * In OTHER, the default, neither the status icon nor the sync badge is ever set.
     */
    private var mode = Mode.OTHER

    /**
     * The mode is only stored; nothing is redrawn until setUser or one of the set...ForUser
     * methods is called again.
     */
    fun setMode(value: Mode) { mode = value }

    /**
     * Non-UUID avatar ids not found here clear the avatar image.
     */
    private val defaultAvatars = mapOf(
            "avatar_girl_1" to R.drawable.ic_girl_1_large,
            "avatar_girl_2" to R.drawable.ic_girl_2_large,
            "avatar_girl_3" to R.drawable.ic_girl_3_large,
            "avatar_boy_1" to R.drawable.ic_boy_1_large,
            "avatar_boy_2" to R.drawable.ic_boy_2_large,
            "avatar_boy_3" to R.drawable.ic_boy_3_large
    )

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs, defStyleAttr) }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.widget_user_avatar, this)
        // Styleable indices 1 and 2 supply the initial left and right corner images; either may be
        // null, which leaves that image empty.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.AvatarView, defStyleAttr, 0)
        findViewById<ImageView>(R.id.microImageViewLeft).setImageDrawable(ta.getDrawable(1))
        findViewById<ImageView>(R.id.microImageViewRight).setImageDrawable(ta.getDrawable(2))
        ta.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<CircleImageView>(R.id.imageView).background = ContextCompat.getDrawable(context, R.drawable.background_user_avatar)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A status refresh stopped at detach starts again.
        statusDisposable?.let { setConnectionStatusForUser(user?.status) }
    }

    override fun onDetachedFromWindow() {
        // Disposing stops the pending refresh so no timer callback touches a detached view.
        statusDisposable?.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * The user is stored first because setAlpha reads this.user to decide the dimming.
     */
    fun setUser(user: User?) {
        this.user = user

        setAvatarForUser(user)
        setConnectionStatusForUser(user?.status)
        setSyncForUser(user?.status)
        setAlpha()
    }

    fun setImage(bitmap: Bitmap?) {
        // A null bitmap clears the image instead of leaving the previous one.
        bitmap?.let {
            findViewById<CircleImageView>(R.id.imageView).setImageBitmap(it)
        } ?: let {
            clearAvatar()
        }
    }

    /**
     * Shows a remote image or, on a null url or a failed load, the errorPlaceholder resource. Both
     * success and placeholder remove the circle background; a null errorPlaceholder leaves
     * whatever onPrepareLoad cleared.
     */
    fun setImage(url: String?, errorPlaceholder: Int?) {
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                findViewById<ImageView>(R.id.imageView)?.setImageBitmap(null)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                findViewById<ImageView>(R.id.imageView)?.let {
                    errorPlaceholder?.let { errorPlaceholder ->
                        it.background = null
                        it.setImageResource(errorPlaceholder)
                    }
                }
            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                findViewById<ImageView>(R.id.imageView)?.let {
                    it.background = null
                    it.setImageBitmap(bitmap)
                }
            }
        }

        if (url != null) {
            // Replacing the field drops the reference to any earlier target, so only the latest
            // load is kept alive.
            imageTarget = target
            Picasso
                    .get()
                    .load(Uri.parse(url))
                    .into(target)
        } else {
            findViewById<ImageView>(R.id.imageView)?.let {
                errorPlaceholder?.let { errorPlaceholder ->
                    it.background = null
                    it.setImageResource(errorPlaceholder)
                }
            }
        }
    }

    fun setBackground(resId: Int) {
        findViewById<CircleImageView>(R.id.imageView).background = ContextCompat.getDrawable(context, resId)
    }

    fun setBackgroundImage(drawable: Drawable) {
        findViewById<CircleImageView>(R.id.imageView).background = drawable
    }

    fun setImage(resId: Int) {
        findViewById<CircleImageView>(R.id.imageView).setImageResource(resId)
    }

    fun setMini(resId: Int?) {
        resId?.let {
            findViewById<ImageView>(R.id.microImageViewRight).setImageResource(it)
        } ?: let {
            findViewById<ImageView>(R.id.microImageViewRight).setImageBitmap(null)
        }
    }

    /**
     * A null avatarId leaves the current image untouched, while an unknown non-UUID id clears it.
     */
    fun setAvatar(userId: String, avatarId: String?) {
        if (avatarId != null && avatarId.isUUID()) {
            Picasso.get()
                    .load(PicassoAvatarRequestHandler.RequestBuilder.build(userId, avatarId))
                    .into(findViewById<CircleImageView>(R.id.imageView))
        } else if (avatarId != null && !avatarId.isUUID()) {
            defaultAvatars[avatarId]?.let {
                findViewById<CircleImageView>(R.id.imageView).setImageResource(it)
            } ?: let {
                clearAvatar()
            }
        }
    }

    private fun setAvatarForUser(user: User?) {
        val avatarId = user?.baseInfo?.avatarId
        // Nothing happens when the user or its id is null.
        user?.id?.let { setAvatar(it, avatarId) }
    }

    fun setConnectionStatusForUser(userStatus: UserStatus?) {
        // Disposing first keeps at most one refresh pending, since each pass schedules the next.
        statusDisposable?.dispose()

        if (isAttachedToWindow && mode == Mode.TOOLBAR || mode == Mode.OVERVIEW || mode == Mode.CHILD_PROFILE || mode == Mode.MAP) {
            val status = userStatus?.getConnectionStatus()
            val drawableId = status?.res
            // A null status or a status without a drawable clears the icon.
            drawableId?.let {
                findViewById<ImageView>(R.id.statusImageView).setImageDrawable(ContextCompat.getDrawable(context, it))
            } ?: let {
                findViewById<ImageView>(R.id.statusImageView).setImageDrawable(null)
            }
            // The status is re-evaluated after 20000 with the same userStatus. This repeats for as
            // long as the mode condition holds, until the view is detached.
            statusDisposable = delay(20000) { setConnectionStatusForUser(userStatus) }
        }
    }

    fun setSyncForUser(userStatus: UserStatus?) {
        // The exclamation badge is used when greater(0) holds for devicesMissingCount; otherwise
        // the chosen corner is cleared to null.
        val rightDrawable: Drawable? =
                if (userStatus?.devicesMissingCount.greater(0)) {
                    ContextCompat.getDrawable(context, R.drawable.ic_exclamation)
                } else {
                    null
                }

        // TOOLBAR, OVERVIEW and MAP show the badge in the right corner, CHILD_PROFILE in the left,
        // and OTHER shows it nowhere.
        if (mode == Mode.TOOLBAR || mode == Mode.OVERVIEW || mode == Mode.MAP) {
            findViewById<ImageView>(R.id.microImageViewRight).setImageDrawable(rightDrawable)
        }

        if (mode == Mode.CHILD_PROFILE) {
            findViewById<ImageView>(R.id.microImageViewLeft).setImageDrawable(rightDrawable)
        }
    }

    private fun setAlpha() {
        // Fully opaque only when not forced and the user's status has a primaryDeviceId. A null
        // user, a null status or a missing device gives 0.5.
        findViewById<CircleImageView>(R.id.imageView).alpha =
                if (!forceSemitransparent) {
                    if (user?.status?.primaryDeviceId != null) {
                        1.0f
                    } else {
                        0.5f
                    }
                } else {
                    0.5f
                }
    }

    private fun clearAvatar() {
        findViewById<CircleImageView>(R.id.imageView).setImageDrawable(null)
    }

    enum class Mode {
        TOOLBAR,
        OVERVIEW,
        CHILD_PROFILE,
        MAP,
        OTHER
    }
}
