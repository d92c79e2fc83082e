/*
 * Sends a BLOCK setting change to the presenter for the application tagged on the bound view,
 * under the feed item's user id, in the same way as the allow listener.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View

import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedItemApplication

internal class BlockApplicationClickListener(
    private val boundView: View,
    private val adapter: FeedsFragment.FeedsAdapter,
    private val holder: FeedsFragment.FeedsAdapter.ItemApplicationsUsageHolder,
    private val feedItem: FeedItem,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // feedItem.userId is passed unchanged, even when null, and a view tag that is not a
        // FeedItemApplication makes the cast throw.
        adapter.fragment.presenter?.onApplicationSettingChanged(
            feedItem.userId,
            boundView.tag as FeedItemApplication,
            ContentAction.BLOCK
        )
    }
}
