/*
 * Defines how the feeds screen and its presenter talk to each other. The presenter pushes the feed
 * list as a live Realm collection. It also supplies String-keyed lookup maps for categories,
 * application settings, children, locations and package info, plus premium and expired flags,
 * which the view uses to render each FeedItem. The view reports clicks, end-of-list scrolling and
 * application setting changes back through Presenter.
 */
package com.obtavan.netnanny.screens.events.feeds

import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedItemApplication
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.screens.base.BaseContract

import io.realm.OrderedRealmCollection

interface FeedsContract {

    interface View : BaseContract.View {
        /**
         * OrderedRealmCollection is Realm's ordered result type, so the bound collection can keep
         * changing after this call.
         */
        fun bindFeeds(feeds: OrderedRealmCollection<FeedItem>)

        fun showNewEvents()

        fun scrollToTop()
        fun setCategories(categories: Map<String, Category>)
        fun setCustomCategories(categories: Map<String, CustomCategory>)
        fun setApplicationSettings(settings: Map<String, Map<String, ApplicationSetting>>)

        fun setChildren(children: Map<String, UserBaseInfo>)

        fun setNamedLocations(locations: Map<String, NamedLocation>)

        fun setPremium(value: Boolean)

        fun setExpired(value: Boolean)

        /**
         * Android and iOS package info arrive together as two separate maps.
         */
        fun setPackageInfo(androidPackageInfo: Map<String, PackageInfo>, iosPackageInfo: Map<String, PackageInfo>)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onFeedClicked(feed: FeedItem)

        fun onEndScrolled(offset: Int, item: FeedItem)

        fun onUrlClicked(url: String)
        fun onNewEventsClicked()
        fun onSettingUrlClicked(url: String)
        fun onSettingNoUrlClicked()
        fun onApplicationClicked(application: FeedItemApplication)
        /**
         * childId may be null here, while onGoToApplicationsSettingsClicked needs a non-null one.
         */
        fun onApplicationSettingChanged(
            childId: String?,
            application: FeedItemApplication,
            action: ContentAction
        )

        fun onGoToApplicationsSettingsClicked(childId: String)
        fun onGoToManageRequestsClicked()
    }
}
