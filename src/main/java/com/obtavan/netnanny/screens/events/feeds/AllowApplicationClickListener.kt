/*
 * Sends an ALLOW setting change to the presenter for the application stored in the bound view's
 * tag, under the feed item's user id.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View

import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedItemApplication

internal class AllowApplicationClickListener(
    private val boundView: View,
    private val adapter: FeedsFragment.FeedsAdapter,
    private val holder: FeedsFragment.FeedsAdapter.ItemApplicationsUsageHolder,
    private val feedItem: FeedItem,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The hard cast throws if the tag is null or another type, so the view must carry a
        // FeedItemApplication tag before it can be clicked.
        adapter.fragment.presenter?.onApplicationSettingChanged(
            feedItem.userId,
            boundView.tag as FeedItemApplication,
            ContentAction.ALLOW
        )
    }
}
