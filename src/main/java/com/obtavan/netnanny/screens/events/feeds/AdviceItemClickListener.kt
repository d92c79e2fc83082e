/*
 * Forwards a tap on an advice row to the presenter's onFeedClicked, passing the feed item at the
 * holder's current adapter position.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View

internal class AdviceItemClickListener(private val holder: FeedsFragment.FeedsAdapter.ItemAdviceHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A negative adapterPosition means the holder is not bound to a row, so both checks keep
        // get() inside the data list.
        if (holder.adapterPosition >= 0) {
            if (holder.adapterPosition < (holder.adapter.data?.size ?: 0)) {
                holder.adapter.data?.get(holder.adapterPosition)?.let { item ->
                    holder.adapter.fragment.presenter?.onFeedClicked(item)
                }
            }
        }
    }
}
