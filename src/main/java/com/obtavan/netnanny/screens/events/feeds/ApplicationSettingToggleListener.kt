/*
 * Handles a tap on an application row inside a usage feed. It reports the application tagged on
 * the bound view to the presenter, flips that application's expanded state in the adapter and
 * redraws the row.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View
import android.widget.LinearLayout

import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedItemApplication

import ru.escapetech.zift.parent.R

internal class ApplicationSettingToggleListener(
    private val boundView: View,
    private val adapter: FeedsFragment.FeedsAdapter,
    private val holder: FeedsFragment.FeedsAdapter.ItemApplicationsUsageHolder,
    private val feedItem: FeedItem,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        (boundView.tag as? FeedItemApplication)?.let { item ->
            adapter.fragment.presenter?.onApplicationClicked(item)
        }
        // Expanded applications are keyed by (extra tag, application id, platform)
        adapter.switch(
            adapter.expandedApplications,
            Triple(
                holder.root.findViewById<LinearLayout>(R.id.extra).tag as? String ?: "",
                (boundView.tag as? FeedItemApplication)?.id ?: "",
                (boundView.tag as? FeedItemApplication)?.platform ?: ""
            )
        )
        // Rebinding the row at the position captured at bind time makes it show the new expanded
        // state.
        adapter.notifyItemChanged(position)
    }
}
