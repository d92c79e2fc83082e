/*
 * Lays out a row of tab children where the selected tab fills the width left over and each other
 * tab gets a fixed 60dp. Every child must be a Tab, since any other view fails the cast when
 * added. The first child added starts selected; a click selects a tab and reports its String tag
 * to the listener, and the selected tag is saved and restored with the view state. Selection is
 * kept in the view's selected flag, which Tab turns into elevation, label visibility and padding.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.visible

import ru.escapetech.zift.parent.R

class CustomTabsLayout : LinearLayout {
    private companion object {
        private const val STATE_SUPER = "CustomTabsLayout:super"
        private const val STATE_TAB = "CustomTabsLayout:tab"
    }

    private val tabs: MutableList<Tab> = mutableListOf()
    private val tabWidth = dp(60f).toInt()

    private var onActiveTabChangedListener: ((String?) -> Unit)? = null

    fun setOnActiveTabChangedListener(value: (String?) -> Unit) { onActiveTabChangedListener = value }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Tabs are recorded in add order; only the first becomes selected and every later one is set
     * unselected.
     */
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        tabs.add(child as Tab)
        tabs.size.let {
            child.isSelected = tabs.size == 1
        }
    }

    /**
     * The listener runs before the flags change and also runs when the tab was already selected; a
     * tag that is not a String is reported as null.
     */
    private fun onTabClicked(tab: Tab) {
        onActiveTabChangedListener?.invoke(tab.tag as? String)
        tabs.forEach { it.isSelected = false }
        tab.isSelected = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is the largest declared layoutParams height, not a measured one; with no tabs it
        // is 0.
        val maxHeight = tabs.map { it.layoutParams.height }.maxOrNull() ?: 0
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        tabs.forEach { tab ->
            if (tab.isSelected) {
                // The selected tab gets what the others leave, in the parent's measure mode: with
                // 480px given, three tabs and tabWidth 120px, it gets 480 - 120*2 = 240; with too
                // many tabs it is clamped to 0.
                tab.measure(
                    MeasureSpec.makeMeasureSpec(
                        Math.max(0, maxWidth - tabWidth * (tabs.size - 1)),
                        MeasureSpec.getMode(widthMeasureSpec)
                    ),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )
            } else {
                tab.measure(
                    MeasureSpec.makeMeasureSpec(
                        tabWidth,
                        MeasureSpec.EXACTLY
                    ),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )
            }
        }

        // The layout takes the full given width whatever the tabs add up to.
        setMeasuredDimension(maxWidth, maxHeight)
    }

    /**
     * If no tab is selected or its tag is not a String, null is stored and nothing is reselected
     * on restore.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState())
        val tab = tabs.find { it.isSelected }
        bundle.putString(STATE_TAB, tab?.tag as? String)
        return bundle
    }

    /**
     * Restoring goes through onTabClicked, so the listener hears the restored tag; an unknown tag
     * is ignored, and a state that is not a Bundle is skipped entirely, the superclass part
     * included.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            val tabTag = state.getString(STATE_TAB)
            if (tabTag != null) {
                val tab = tabs.find { tab -> (tab.tag as? String) == tabTag }
                if (tab != null) {
                    onTabClicked(tab)
                }
            }
            super.onRestoreInstanceState(state.getParcelable(STATE_SUPER))
        }
    }

    /**
     * One tab: an icon and a label inflated from widget_tab and filled from the Tab attributes.
     */
    class Tab : LinearLayout {
        constructor(context: Context) : super(context) {
            init(context)
        }

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            init(context, attrs)
        }

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
            init(context, attrs, defStyleAttr)
        }

        private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.widget_tab,
                this
            )

            val a = context.obtainStyledAttributes(attrs, R.styleable.Tab, defStyleAttr, 0)
            findViewById<ImageView>(R.id.imageView).setImageDrawable(a.getDrawable(R.styleable.Tab_src))
            findViewById<TextView>(R.id.textView).let {
                it.text = a.getString(R.styleable.Tab_text)
            }
            a.recycle()

            // The direct parent must be a CustomTabsLayout; any other parent makes this cast throw
            // on click.
            setOnClickListener {
                (parent as CustomTabsLayout).onTabClicked(this)
            }
        }

        /**
         * Selected tabs are raised by 4dp, show their label and drop their top padding; unselected
         * ones hide the label and get 6dp of top padding.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            elevation = if (selected) {
                dp(4f)
            } else {
                0f
            }

            findViewById<TextView>(R.id.textView)
                .visible(selected)

            // A newly selected tab requests layout because its width in the parent's onMeasure
            // changes from tabWidth to the remaining width.
            if (isSelected) {
                requestLayout()
            }

            setPadding(0, if (isSelected) 0 else dp(6f).toInt(), 0, 0)
        }
    }
}
