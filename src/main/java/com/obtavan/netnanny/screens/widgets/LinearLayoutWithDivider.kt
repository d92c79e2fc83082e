/*
 * A LinearLayout that inserts a themed divider View before every child added after the first, up
 * to maxDividers, which is read from a styled attribute. After each layout it hides any divider
 * whose nearest visible earlier sibling is also a divider. Dividers are recognised only by the tag
 * string "divider_with_padding": addView sets it, and both the duplicate check and onLayout
 * compare against it. addedDividers is only ever incremented, so removing views never frees up
 * room under the limit.
 */
package com.obtavan.netnanny.screens.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.visible
import ru.escapetech.zift.parent.R

/**
 * 1. A divider is added before each new child, unless the last child is already a divider or the divider limit is reached
 * 2. A divider is hidden when the nearest visible view before it is another divider
 */
@SuppressLint("CustomViewStyleable")
class LinearLayoutWithDivider : LinearLayout {
    /**
     * This stays Int.MAX_VALUE when the attribute is absent, which means there is no limit.
     */
    private var maxDividers = Int.MAX_VALUE
    private var addedDividers = 0

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutWithDivider, defStyleAttr, 0)

        // index of the maxDividers attribute
        maxDividers = a.getInt(0, Int.MAX_VALUE)

        // The TypedArray has to be recycled once its values have been read.
        a.recycle()
    }

    /** Hides dividers whose nearest visible predecessor is another divider. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val toBeInvisible = mutableListOf<View>()
        val toBeVisible = mutableListOf<View>()
        // With a single child nothing comes before it, so there is no divider to hide.
        if (childCount > 1) {
            val divider = "divider_with_padding"

            val children = mutableListOf<View>()
            // Child 0 is skipped, so children[index] is layout child index + 1.
            for (i in 1 until childCount) {
                children.add(getChildAt(i))
            }

            children.forEachIndexed { index, child ->
                if (child.tag == divider) {
                    // The search starts at the layout child just before this divider. For example,
                    // with [A, divider1, B (gone), divider2], the search for divider2 skips B and
                    // finds divider1, so divider2 is hidden.
                    val visibleBefore = getFirstVisibleBefore(index + 1)
                    if (visibleBefore?.tag == divider) {
                        toBeInvisible.add(child)
                    } else {
                        toBeVisible.add(child)
                    }
                }
            }

            // Visibility changes only after every divider has been classified, so each decision
            // sees the visibility as it was before this pass.
            toBeInvisible.forEach { visible(it, false) }
            toBeVisible.forEach { visible(it, true) }
        }
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        // Nothing is inserted before the first child, and two dividers never follow each other
        // directly.
        if (childCount > 0 && addedDividers < maxDividers) {
            val previous = getChildAt(childCount - 1)
            if (previous.tag != "divider_with_padding") {
                val divider = View(context)
                addedDividers++
                super.addView(divider)

                // super.addView gives the divider default layout params first, and the lines below
                // then edit those params in place.
                divider.tag = "divider_with_padding"
                divider.layoutParams.height = divider.dp(1f).toInt()
                divider.layoutParams.width = LayoutParams.MATCH_PARENT


                val primary = divider.context.run {
                    val value = TypedValue()
                    // This resolves the app's divider attribute against the current theme;
                    // value.data holds the colour when the attribute is a plain colour.
                    theme.resolveAttribute(R.attr.divider, value, true)
                    value.data
                }
                divider.background = ColorDrawable(primary)
            }
        }
        super.addView(child, params)
    }

    /**
     * Returns the last VISIBLE child at or before index - 1, skipping INVISIBLE and GONE children,
     * or null when none is visible; an index of 0 or 1 checks only child 0.
     */
    private fun getFirstVisibleBefore(index: Int): View? {
        for (i in Math.max(index - 1, 0) downTo 0) {
            val view = getChildAt(i)
            if (view.visibility == View.VISIBLE) {
                return view
            }
        }

        return null
    }
}
