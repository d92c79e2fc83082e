/*
 * A FrameLayout that derives one side from the other by a ratio read from XML attributes,
 * defaulting to 1 and to horizontal mode. onMeasure overrides only the derived side with an exact
 * spec and passes the other spec through unchanged.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import ru.escapetech.zift.parent.R

class AspectRatioFrameLayout : FrameLayout {

    private var aspectVertical = false
    private var aspectRatio = 1f

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs, defStyleAttr) }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        // The two values are read by their position in the AspectRatioFrameLayout styleable: index
        // 0 is the ratio and index 1 the vertical flag.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout, defStyleAttr, 0)
        aspectRatio = ta.getFloat(0, 1f)
        aspectVertical = ta.getBoolean(1, false)
        ta.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // In vertical mode the height is kept and the width follows: a height of 300 with a ratio
        // of 1.5 gives an exact width of 450. Otherwise the width is kept and the height follows.
        // toInt truncates any fraction.
        if (aspectVertical) {
            val height = MeasureSpec.getSize(heightMeasureSpec)
            super.onMeasure(MeasureSpec.makeMeasureSpec((height * aspectRatio).toInt(), MeasureSpec.EXACTLY), heightMeasureSpec)

        } else {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            super.onMeasure(widthMeasureSpec,  MeasureSpec.makeMeasureSpec((width * aspectRatio).toInt(), MeasureSpec.EXACTLY))
        }
    }
}
