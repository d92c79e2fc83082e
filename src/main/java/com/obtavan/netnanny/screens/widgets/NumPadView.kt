/*
 * A numeric keypad view group that builds twelve cells in a 3x4 grid: digits 1 to 9, a blank
 * spacer, 0, and a backspace image. They are added in that order, so each child's index fixes its
 * grid position. A digit tap passes that digit to the num listener, and the backspace cell calls
 * the backspace listener. onMeasure gives all cells one shared size, and onLayout places them by
 * index with the grid centred vertically. handleClickable pushes the enabled state down to the
 * children whenever isNotClickable or enabled changes.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.dp
import ru.escapetech.zift.parent.R

class NumPadView : ViewGroup {


    private var onNumClickListener: ((Int) -> Unit)? = null
    private var onBackspaceClickListener: (() -> Unit)? = null

    /**
     * When true, this disables every child while the pad itself stays enabled, and the children
     * are updated at once by the setter.
     */
    var isNotClickable: Boolean = false
        set(value) {
            field = value
            handleClickable()
        }


    fun getOnNumClickListener(): ((Int) -> Unit)? {
        return onNumClickListener
    }

    fun setOnNumClickListener(onNumClickListener: ((Int) -> Unit)?) {
        this.onNumClickListener = onNumClickListener
    }

    fun getOnBackspaceClickListener(): (() -> Unit)? {
        return onBackspaceClickListener
    }

    fun setOnBackspaceClickListener(onBackspaceClickListener: (() -> Unit)?) {
        this.onBackspaceClickListener = onBackspaceClickListener
    }

    constructor(context: Context) : super(context) {
        initAttributes(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttributes(context, attrs, defStyleAttr)
    }

    private fun initAttributes(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) {

        (1..9).forEach(
            this::createNum
        )

        // empty cell to the left of 0
        View(context).run(this::addView)
        // The spacer takes index 9, so 0 lands at index 10, which is the middle column of the
        // fourth row.
        createNum(0)

        AppCompatImageView(context).apply {
            setImageResource(R.drawable.button_backspace)
            scaleType = ImageView.ScaleType.CENTER

            imageTintMode = PorterDuff.Mode.SRC_ATOP
            imageTintList =
                ContextCompat.getColorStateList(context, R.color.selector_num_pad)

            background = ContextCompat.getDrawable(context, R.drawable.ripple_primary)
            isSelected = true

            setOnClickListener {
                onBackspaceClickListener?.invoke()
            }
        }.run(this::addView)

        // Brings the freshly added children in line with the pad's current enabled and
        // isNotClickable state.
        handleClickable()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // children are the same size

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = if (heightMode != MeasureSpec.UNSPECIFIED) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else
            null

        // Cells are square-limited by whichever axis is tighter. With width 300 and height 600,
        // 600/4=150 is more than 300/3=100, so cells are 100 tall; with height 360, 90 wins. An
        // unspecified height falls back to width/3.
        val childSize =
            if (heightSize == null || (heightSize / 4) > (widthSize / 3))
                widthSize / 3
            else
                heightSize / 4

        // Every cell is always width/3 wide, so cells become wider than tall when the height is
        // the limit.
        children.forEach {
            it.measure(
                MeasureSpec.makeMeasureSpec(widthSize / 3, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY)
            )
        }

        // With an unspecified height, the pad asks for exactly four rows of cells.
        setMeasuredDimension(
            widthSize,
            heightSize ?: childSize * 4
        )
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Splits the leftover height evenly above and below the grid. For example, 600 tall with
        // 100-tall cells gives 100. This reads child 0, which every constructor adds.
        val topPadding = (b - t - getChildAt(0).measuredHeight * 4) / 2

        children.forEachIndexed { index, child ->

            val row = index / 3

            // The column is index % 3 and the row is index / 3. For example, index 10 gives row 3,
            // column 1.
            val left = child.measuredWidth * (index % 3)
            val top = child.measuredHeight * row + topPadding
            val right = child.measuredWidth * (index % 3 + 1)
            val bottom = child.measuredHeight * (row + 1) + topPadding

            child.layout(left, top, right, bottom)
        }
    }

    private fun createNum(num: Int) {
        AppCompatTextView(context).apply {
            TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Regular_Primary)
            typeface = FONT_NORMAL
            setTextColor(
                ContextCompat.getColorStateList(
                    context,
                    R.color.selector_num_pad
                )
            )

            setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.dp(36f))
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                this,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
            )
            // Lets the digit shrink in steps of 1 between the two bounds so it fits its cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                context.dp(12f).toInt(),
                context.dp(36f).toInt(),
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )

            background = ContextCompat.getDrawable(
                context,
                R.drawable.ripple_primary
            )

            text = num.toString()
            gravity = Gravity.CENTER
            isSelected = true

            setOnClickListener {
                // num is captured per cell, so each listener call reports that cell's own digit.
                onNumClickListener?.invoke(num)
            }
        }.run { addView(this) }
    }


    private fun handleClickable(){
        children.forEach {
            // A child is enabled only if the pad is enabled and isNotClickable is false.
            it.isEnabled = !isNotClickable && isEnabled
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // super runs first so that isEnabled, as read in handleClickable, already holds the new
        // value.
        super.setEnabled(enabled)
       handleClickable()
    }
}
