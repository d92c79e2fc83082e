/*
 * Handles a tap on a generic feed row. It reports the item at the holder's position to the
 * presenter, and for install-type items it also toggles the item's id in the adapter's expanded
 * installs and redraws the row.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View

import com.obtavan.netnanny.core.model.FeedType

internal class ItemClickListener(private val holder: FeedsFragment.FeedsAdapter.ItemHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.adapterPosition >= 0) {
            if (holder.adapterPosition < (holder.adapter.data?.size ?: 0)) {
                holder.adapter.data?.get(holder.adapterPosition)?.let { item ->
                    holder.adapter.fragment.presenter?.onFeedClicked(item)
                }
                // Install feeds additionally toggle their expanded state
                holder.adapter.data?.get(holder.adapterPosition)?.also { feed ->
                    (feed.takeIf { it.itemType == FeedType.INSTALL.string })?.let {
                        // Only items whose itemType equals FeedType.INSTALL.string reach this
                        // call, and the feed id is the key.
                        holder.adapter.switch(
                            holder.adapter.expandedInstalls,
                            feed.id
                        )
                        // Rebinding the row at its current position is what makes the expanded or
                        // collapsed layout appear.
                        holder.adapter.notifyItemChanged(holder.adapterPosition)
                    }
                }
            }
        }
    }
}
