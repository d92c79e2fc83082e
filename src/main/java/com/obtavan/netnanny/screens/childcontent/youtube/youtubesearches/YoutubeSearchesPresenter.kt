/*
 * Feeds the list presenter SearchEvent data limited to YouTube. The Realm selector filters stored
 * events by engine string. The paginator applies the same check to events fetched through
 * EventsController.
 */
package com.obtavan.netnanny.screens.childcontent.youtube.youtubesearches

import com.obtavan.netnanny.core.controllers.EventsController
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.SearchEngine
import com.obtavan.netnanny.core.model.SearchEvent
import com.obtavan.netnanny.screens.list.ListPresenter
import io.realm.RealmQuery

class YoutubeSearchesPresenter(
    override val view: YoutubeSearchesContract.View,
    childId: String
) : ListPresenter<SearchEvent>(view, childId), YoutubeSearchesContract.Presenter {

    override val modelClass = SearchEvent::class.java

    /**
     * Exact match on YOUTUBE.string, the same value the paginator filters on. The paginator
     * filters after each fetch, so a page can hold fewer YouTube events than were fetched, or
     * none.
     */
    override val additionalSelector: (RealmQuery<SearchEvent>) -> RealmQuery<SearchEvent> = { query -> query.equalTo("engine", SearchEngine.YOUTUBE.string) }

    // First page, then pages after the given id; both keep only YouTube searches
    override val paginator: Paginator<SearchEvent> = Paginator(
        childId,
        modelClass,
        { EventsController.getSearchEvents(childId, 0, false).map { data -> data.filter { it.engine == SearchEngine.YOUTUBE.string } } },
        { lastId -> EventsController.getSearchEvents(childId, lastId, true).map { data -> data.filter { it.engine == SearchEngine.YOUTUBE.string } } }
    )
}
