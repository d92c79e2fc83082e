/*
 * Pages a ViewPager from view holders and reuses them: destroyItem removes a page's view and
 * pushes its holder onto a pool, and instantiateItem takes from that pool before asking the
 * subclass to create one. Subclasses supply only creation and binding. Because getItemPosition
 * always answers POSITION_NONE, a data change makes the pager destroy and rebuild every page,
 * rebinding pooled holders.
 */
package com.obtavan.netnanny.screens.widgets

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import java.util.LinkedList

abstract class RecyclerPagerAdapter<T : RecyclerPagerAdapter.ViewHolder> : PagerAdapter() {

    open class ViewHolder(val itemView: View) {
        /**
         * Holds the page position while the holder is attached and POSITION_NONE after it is
         * destroyed.
         */
        var adapterPosition = 0
            internal set
    }

    private val recycled: LinkedList<T> = LinkedList()

    abstract fun createViewHolder(parent: ViewGroup): T

    abstract fun bindViewHolder(holder: T, position: Int)

    /**
     * A page matches only the holder whose own itemView is that exact view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = `object` is ViewHolder && view == `object`.itemView

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // pollFirst returns null on an empty pool, which falls through to creating a new holder.
        val holder: T = recycled.pollFirst() ?: createViewHolder(container)
        holder.adapterPosition = position
        bindViewHolder(holder, position)
        container.addView(holder.itemView)
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val holder = `object` as ViewHolder
        container.removeView(holder.itemView)
        holder.adapterPosition = POSITION_NONE
        // Adding at the front while instantiateItem polls from the front makes the most recently
        // destroyed holder the first one reused.
        @Suppress("UNCHECKED_CAST") // items passed here are holders created by this adapter
        recycled.addFirst(holder as T)
    }

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

}
