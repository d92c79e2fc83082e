/*
 * Pairs a list view and presenter for seen YouTube events, adding only a handler for clicks on an
 * event's URL.
 */
package com.obtavan.netnanny.screens.childcontent.youtube.youtubeseen

import com.obtavan.netnanny.core.model.YoutubeEvent
import com.obtavan.netnanny.screens.list.ListContract

interface YoutubeSeenContract {
    interface Presenter : ListContract.Presenter<YoutubeEvent> {
        fun onEventUrlCLicked(event: YoutubeEvent)
    }
    interface View: ListContract.View<YoutubeEvent>
}
