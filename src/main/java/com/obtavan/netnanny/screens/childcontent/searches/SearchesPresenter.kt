/*
 * Drives the searches list for one child. The base list presenter receives the view and the child
 * id, the paginator loads pages through EventsController, and the extra query selector narrows the
 * records. Starting the screen also reports a searches-tab data-collection event.
 */
package com.obtavan.netnanny.screens.childcontent.searches

import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.EventsController
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.SearchEngine
import com.obtavan.netnanny.core.model.SearchEvent
import com.obtavan.netnanny.screens.list.ListPresenter
import io.realm.RealmQuery

class SearchesPresenter(view: SearchesContract.View, childId: String)
    : ListPresenter<SearchEvent>(view, childId), SearchesContract.Presenter {

    override val view: SearchesContract.View = view
    override val modelClass = SearchEvent::class.java

    /**
     * Both loaders call getSearchEvents for the same child with the value passed in. The only
     * difference is the final flag, which is false in the first and true in the second.
     */
    override val paginator = Paginator(childId, modelClass,
            { EventsController.getSearchEvents(childId, it, false) },
            { EventsController.getSearchEvents(childId, it, true) })

    // Leaves out YouTube searches
    override val additionalSelector: (RealmQuery<SearchEvent>) -> RealmQuery<SearchEvent> = {
        it.notEqualTo("engine", SearchEngine.YOUTUBE.string)
    }

    override fun onStart() {
        super.onStart()

        // This is sent on every start, not only the first.
        DataCollectionController.sendEvent(DataCollectionController.Event.TAB_SEARCHES)
    }

}
