/*
 * Tracks whether the shutter is expanded and sends a screen event, plus a swipe event for manual
 * changes, through DataCollectionController. A back press collapses an expanded shutter.
 */
package com.obtavan.netnanny.screens.events

import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event
import com.obtavan.netnanny.screens.base.BasePresenter

class EventsPresenter(
        override val view: EventsContract.View
) :
        BasePresenter<EventsContract.View>(),
        EventsContract.Presenter {

    private var expanded = false

    override fun onExpanded(value: Boolean, manual: Boolean) {
        // Kept so onBackPressed knows whether there is anything to collapse.
        expanded = value
        if (value) {
           // show overview screen
            if (manual) DataCollectionController.sendEvent(Event.BUTTON_FEED_SWIPE_DOWN)
            DataCollectionController.sendEvent(Event.SCREEN_FAMILY_OVERVIEW)
        } else {
            // show feeds screen
            if (manual) DataCollectionController.sendEvent(Event.BUTTON_FAMILY_OVERVIEW_SWIPE_UP)
            DataCollectionController.sendEvent(Event.SCREEN_FEED)
        }
    }

    /**
     * Returns true only when expanded; the flag itself changes only when the layout calls
     * onExpanded back.
     */
    override fun onBackPressed(): Boolean {
        if (expanded)
            view.collapse()
        return expanded
    }
}
