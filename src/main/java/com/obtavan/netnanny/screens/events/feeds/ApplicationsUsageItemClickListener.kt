/*
 * Opens the applications settings for the user of the tapped usage row, once the holder's adapter
 * position is checked against the adapter's data.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View

internal class ApplicationsUsageItemClickListener(private val holder: FeedsFragment.FeedsAdapter.ItemApplicationsUsageHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.adapterPosition >= 0) {
            if (holder.adapterPosition < (holder.adapter.data?.size ?: 0)) {
                holder.adapter.data?.get(holder.adapterPosition)?.let { item ->
                    item.userId?.let { userId ->
                        holder.adapter.fragment.presenter?.onGoToApplicationsSettingsClicked(userId)
                    }
                }
            }
        }
    }
}
