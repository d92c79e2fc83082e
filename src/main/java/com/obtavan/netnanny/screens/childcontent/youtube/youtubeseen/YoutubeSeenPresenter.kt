/*
 * Backs the seen YouTube events list: a paginator fetches one child's events through
 * EventsController, and URL clicks are passed on to the main presenter.
 */
package com.obtavan.netnanny.screens.childcontent.youtube.youtubeseen

import com.obtavan.netnanny.core.controllers.EventsController
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.YoutubeEvent
import com.obtavan.netnanny.core.model.getUrl
import com.obtavan.netnanny.screens.list.ListPresenter

class YoutubeSeenPresenter(override val view: YoutubeSeenContract.View, childId: String) :
        ListPresenter<YoutubeEvent>(view, childId), YoutubeSeenContract.Presenter {

    override val modelClass = YoutubeEvent::class.java
    /**
     * Both loaders call getYoutubeEvents with the same child and updatedAt value and differ only
     * in the final boolean.
     */
    override val paginator = Paginator<YoutubeEvent>(childId, modelClass,
            { updatedAt -> EventsController.getYoutubeEvents(childId, updatedAt, false) },
            { updatedAt -> EventsController.getYoutubeEvents(childId, updatedAt, true) })

    override fun onEventUrlCLicked(event: YoutubeEvent) {
        // Because of the safe call, a click is dropped silently when no main presenter is set.
        mainPresenter?.doUrlClicked(event.getUrl())
    }
}
