/*
 * Inflates a toolbar layout and sets it up from XML attributes: a title, optional left and right
 * image or text buttons, an optional search field and a banner for lost connection. Button clicks
 * go to two callbacks set after construction, and clicks before a callback is set do nothing. When
 * the search attribute is set, each change of the search text is pushed into searchSubject. Each
 * side's enabled state combines the bar's own enabled flag with a per-side flag kept in fields, so
 * setEnabled, setLeftEnabled and setRightEnabled all apply both.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView

import com.obtavan.netnanny.screens.visible

import io.reactivex.subjects.PublishSubject

import ru.escapetech.zift.parent.R

class CustomActionBar : FrameLayout {
    /**
     * Created only in init when the search attribute is true, so it stays null otherwise; it emits
     * on text changes, not on submit.
     */
    var searchSubject: PublishSubject<String>? = null
        private set

    /**
     * Read from attributes in init but written to the title view only in onFinishInflate; setTitle
     * writes the view directly and leaves this field unchanged.
     */
    private var titleText = ""
    /**
     * Per-side flags are kept so that enabling the whole bar again leaves a side disabled if it
     * was disabled on its own.
     */
    private var isRightEnabled = true
    private var isLeftEnabled = true

    /**
     * The left callback serves the back button, left image and left text; the right callback
     * serves the right image and right text.
     */
    private var onLeftClicked: (() -> Unit)? = null
    private var onRightClicked: (() -> Unit)? = null

    fun setOnLeftClicked(value: () -> Unit) { onLeftClicked = value }

    fun setOnRightClicked(value: () -> Unit) { onRightClicked = value }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * All constructors end here; for the one-argument constructor attrs is null, so no value comes
     * from XML.
     */
    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.widget_custom_action_bar, this)

        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomActionBar, defStyleAttr, 0)
        titleText = a.getString(R.styleable.CustomActionBar_title) ?: ""

        // Each optional control is made visible only when its attribute is given; the image and
        // text variants are read separately, so a side can show both.
        a.getDrawable(R.styleable.CustomActionBar_buttonLeft)?.let {
            findViewById<ImageView>(R.id.leftButton).setImageDrawable(it)
            findViewById<ImageView>(R.id.leftButton).visible(true)
        }
        a.getDrawable(R.styleable.CustomActionBar_buttonRight)?.let {
            findViewById<ImageView>(R.id.rightButton).setImageDrawable(it)
            findViewById<ImageView>(R.id.rightButton).visible(true)
        }
        a.getString(R.styleable.CustomActionBar_buttonLeftText)?.let {
            findViewById<TextView>(R.id.leftButtonText).text = it
            findViewById<TextView>(R.id.leftButtonText).visible(true)
        }
        a.getString(R.styleable.CustomActionBar_buttonRightText)?.let {
            findViewById<TextView>(R.id.rightButtonText).text = it
            findViewById<TextView>(R.id.rightButtonText).visible(true)
        }
        // The search view is shown or hidden explicitly either way, whatever the layout sets.
        val hasSearch = a.getBoolean(R.styleable.CustomActionBar_search, false)
        findViewById<SearchView>(R.id.searchView).visible(hasSearch)
        if (hasSearch) {
            searchSubject = PublishSubject.create()
            with(findViewById<SearchView>(R.id.searchView)) {
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submitting is consumed without emitting anything.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        searchSubject?.onNext(newText)
                        return true
                    }
                })
            }
        }

        // The back button has no attribute of its own and shares the left callback.
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onLeftClicked?.invoke()
        }

        findViewById<ImageView>(R.id.leftButton).setOnClickListener {
            onLeftClicked?.invoke()
        }

        findViewById<ImageView>(R.id.rightButton).setOnClickListener {
            onRightClicked?.invoke()
        }

        findViewById<TextView>(R.id.leftButtonText).setOnClickListener {
            onLeftClicked?.invoke()
        }
        findViewById<TextView>(R.id.rightButtonText).setOnClickListener {
            onRightClicked?.invoke()
        }

        // Recycled only after every attribute read above, since the reads need it.
        a.recycle()
    }

    fun setTitle(value: String) {
        findViewById<TextView>(R.id.title).text = value
    }

    /**
     * Uses the bar's current isEnabled, so enabling a side while the bar is disabled only stores
     * the flag; its controls turn on at the next setEnabled(true).
     */
    fun setRightEnabled(value: Boolean) {
        isRightEnabled = value
        findViewById<TextView>(R.id.rightButtonText).isEnabled = isEnabled && isRightEnabled
        findViewById<ImageView>(R.id.rightButton).isEnabled = isEnabled && isRightEnabled
    }

    fun setLeftEnabled(value: Boolean) {
        isLeftEnabled = value
        findViewById<TextView>(R.id.leftButtonText).isEnabled = isEnabled && isLeftEnabled
        findViewById<ImageView>(R.id.leftButton).isEnabled = isEnabled && isLeftEnabled
    }

    /**
     * Each side's controls follow both the bar state and that side's stored flag.
     */
    override fun setEnabled(enabled: Boolean) {
        // isEnabled still holds the old state here, so use the new value
        findViewById<TextView>(R.id.rightButtonText).isEnabled = enabled && isRightEnabled
        findViewById<ImageView>(R.id.rightButton).isEnabled = enabled && isRightEnabled
        findViewById<TextView>(R.id.leftButtonText).isEnabled = enabled && isLeftEnabled
        findViewById<ImageView>(R.id.leftButton).isEnabled = enabled && isLeftEnabled
        super.setEnabled(enabled)
    }

    /**
     * Called by the framework only when this bar is inflated from XML; it overwrites the title
     * view with the attribute value, which is empty if none was given.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<TextView>(R.id.title).text = titleText
    }

    /**
     * true means connected and hides the no-connection banner; false shows it.
     */
    fun setConnectionState(value: Boolean) {
        findViewById<LinearLayout>(R.id.noConnectionRoot).visible(!value)
    }
}
