/*
 * Shows a series of promotional screens in a ViewPager, each with an image, header, description
 * and a styled button, and reports page changes and button taps to a presenter. The presenter
 * supplies screens through displayScreens and later indexes through displayIndex. Both go through
 * updatePositionFromIndex, which maps a screen index to a pager position. With two or more
 * screens, the adapter adds a copy at each end so paging wraps around, and the page listener jumps
 * from a copy to its real page. updateButton keeps currentScreen, the indicator and the button
 * styling in step with the visible page.
 */
package com.obtavan.netnanny.screens.sizzle

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.viewpager.widget.ViewPager

import com.obtavan.netnanny.core.model.SizzleScreens
import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.screens.FONT_BOLD
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.parseHtml
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.RecyclerPagerAdapter
import com.obtavan.netnanny.screens.widgets.SizzlePagerDrawable
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_sizzle.*
import kotlinx.android.synthetic.main.item_sizzle.view.*

import ru.escapetech.zift.parent.R

class SizzleFragment : BaseFragment<SizzleContract.Presenter>(), SizzleContract.View {

    override val layoutResource = R.layout.fragment_sizzle
    override val lightStatusBar = true
    private lateinit var sizzlePagerDrawable: SizzlePagerDrawable
    private lateinit var adapter: PagerAdapter
    /**
     * Set by updateButton and read by setSubscriptionAvailable, so setSubscriptionAvailable must
     * only run after the first displayScreens call.
     */
    private lateinit var currentScreen: SizzleScreens.Screen
    private var isSubscriptionAvailable: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sizzlePagerDrawable = SizzlePagerDrawable(requireContext())
        pagerDrawable.background = sizzlePagerDrawable

        adapter = PagerAdapter()
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The first and last pages are copies used for cycling; jump to the real page once settled
                if (pager != null) {
                    // A positionOffsetPixels of zero means the pager has settled on a page. With 3
                    // screens the count is 5: settling on position 0 (the copy of the last screen)
                    // jumps to 3, and settling on 4 (the copy of the first) jumps to 1, with no
                    // animation.
                    if (positionOffsetPixels == 0 && adapter.isCycling) {
                        if (position == 0) {
                            pager.setCurrentItem(adapter.count - 2, false)
                        } else if (position == adapter.count - 1) {
                            pager.setCurrentItem(1, false)
                        }
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // Converts the pager position to a screen index before notifying the presenter, so
                // a copy page reports the same index as the page it mirrors.
                val index = adapter.itemIndexForPosition(position)
                presenter?.onPageChanged(index)
                updateIndicator(adapter.items.count(), index)
                updateButton(position)
            }
        })

        button.setOnClickListener { presenter?.onButtonClicked() }
        tryFree?.setOnClickListener { presenter?.onButtonClicked() }
        getSubscriptionButton?.setOnClickListener { presenter?.onGetSubscriptionsClicked() }
    }

    override fun askPresenter() {
        // The argument must hold the name of a SizzleType; a missing argument or an unknown name
        // throws.
        PresenterInjector.getInstance().injectPresenter(this, SizzleType.valueOf(requireArguments().getString("EXTRA_STRING")!!))
    }

    override fun displayScreens(sizzleScreens: SizzleScreens, index: Int) {
        adapter.items = sizzleScreens.screens
        updatePositionFromIndex(index, false)
        // Preloads every screen image into Picasso's cache, so pages can show their images without
        // waiting when they are bound.
        sizzleScreens.screens.forEach {
            Picasso.get()
                    .load(it.imageUrl)
                    .fetch()
        }
    }

    override fun displayIndex(index: Int) {
        updatePositionFromIndex(index, true)
    }

    override fun setSubscriptionAvailable(value: Boolean) {
        isSubscriptionAvailable = value
        updateSubscriptionButtonVisibility()
    }

    private fun updateIndicator(size: Int, index: Int) {
        sizzlePagerDrawable.setCountAndIndex(if (size < 2) 0 else size, index)
    }

    private fun updatePositionFromIndex(index: Int, smooth: Boolean) {
        // When cycling, real screens start at position 1 because position 0 holds the copy of the
        // last screen.
        val position = index + if (adapter.isCycling) 1 else 0
        if (smooth) {
            if (adapter.isCycling) {
                // Going from the last real page to the first scrolls forward onto the trailing
                // copy instead of back across every page. With 3 screens, moving from position 3
                // to index 0 scrolls to 4, and the page listener then jumps to 1.
                if (pager.currentItem == adapter.count - 2 && position == 1) {
                    pager.setCurrentItem(adapter.count - 1, smooth)
                } else if (pager.currentItem == 1) {
                    if (position == adapter.count - 2) {
                        pager.setCurrentItem(0, smooth)
                    } else {
                        pager.setCurrentItem(position, smooth)
                    }
                } else {
                    pager.setCurrentItem(position, smooth)
                }
            } else {
                pager.setCurrentItem(position, smooth)
            }
        } else {
            this.pager.setCurrentItem(position, smooth)
        }

        // Called directly because setCurrentItem to the position already shown may not fire
        // onPageSelected.
        updateButton(position)
    }

    private fun updateButton(position: Int) {
        val itemPosition = adapter.itemIndexForPosition(position)

        updateIndicator(adapter.items.count(), itemPosition)

        currentScreen = adapter.items.get(itemPosition)
        applyTextStyle(button, currentScreen.button, false)

        button.setBackgroundColor(currentScreen.buttonBackground)

        updateSubscriptionButtonVisibility()
    }

    private fun updateSubscriptionButtonVisibility() {
        // Only the screen whose viewed tag equals this fixed value swaps the main button for the
        // subscription buttons, and only when a subscription is available; every other screen
        // shows the main button alone.
        if (currentScreen.screenViewedTag == "ZiftArch_20190509_1of1_Sc") {
            button.visible(!isSubscriptionAvailable)
            subscriptionButtonsRoot?.visible(isSubscriptionAvailable)
        } else {
            button.visible(true)
            subscriptionButtonsRoot?.visible(false)
        }
    }

    private fun applyTextStyle(view: TextView, text: SizzleScreens.Text, autoSize: Boolean) {
        // The screen's size is in dp and is converted to pixels here, which is why the
        // non-autosize branch sets the size in COMPLEX_UNIT_PX.
        val textSize = requireContext().dp(text.size)

        if (autoSize) {
            // Autosize shrinks the text uniformly from the given size down to 8dp, in 1px steps
            // (unit 0 is pixels).
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, requireContext().dp(8f).toInt(), textSize.toInt(), 1, 0)
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        // TextView letter spacing is measured in ems, so the absolute spacing is divided by the
        // text size; a spacing of 1.6 at size 16 gives 0.1.
        view.letterSpacing = text.letterSpacing / text.size
        view.typeface = if (text.bold) FONT_BOLD else FONT_NORMAL
        view.setTextColor(text.color)
        view.text = text.text.parseHtml()
        // Text that is blank after HTML parsing hides the view entirely.
        view.visibility = if (view.text.toString().isBlank()) View.GONE else View.VISIBLE
    }

    private inner class PagerAdapter : RecyclerPagerAdapter<PagerAdapter.ItemViewHolder>() {
        var items: List<SizzleScreens.Screen> = emptyList()
            set(value) {
                // Skips notifyDataSetChanged when an equal list is set again.
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }
        val isCycling get() = items.count() >= 2

        /**
         * Shifts by one so that position 0 maps to the last screen and position 1 to the first.
         * With 3 screens, (0+2)%3 = 2 and (4+2)%3 = 0.
         */
        fun itemIndexForPosition(position: Int) =
                if (isCycling) (position + items.size - 1) % items.size else position

        /**
         * Adds two positions for the copies at each end.
         */
        override fun getCount(): Int = if (isCycling) items.size + 2 else items.size

        override fun createViewHolder(parent: ViewGroup): ItemViewHolder =
                ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sizzle, parent, false))

        override fun bindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[itemIndexForPosition(position)]
            Picasso.get()
                    .load(item.imageUrl)
                    .into(holder.root.image)

            applyTextStyle(holder.root.header, item.header, false)
            applyTextStyle(holder.root.description, item.description, true)

            // The eight values give equal x and y radii to all four corners of the header
            // background.
            val radius = context!!.dp(4f)
            val drawable = ShapeDrawable(RoundRectShape(floatArrayOf(
                    radius, radius, radius, radius, radius, radius, radius, radius), null, null))
            drawable.paint.color = item.headerBackground
            holder.root.header.background = drawable
            // Hidden under the same fewer-than-two rule that makes updateIndicator pass a count of
            // zero.
            holder.root.indicatorSpace.visibility = if (items.count() < 2) View.GONE else View.VISIBLE
            holder.itemView.setBackgroundColor(item.background)
        }

        inner class ItemViewHolder(val root: View) : ViewHolder(root)
    }
}
