/*
 * Specializes the shared list presenter and view contracts to SearchEvent for the YouTube searches
 * screen.
 */
package com.obtavan.netnanny.screens.childcontent.youtube.youtubesearches

import com.obtavan.netnanny.core.model.SearchEvent
import com.obtavan.netnanny.screens.list.ListContract

interface YoutubeSearchesContract {
    interface Presenter : ListContract.Presenter<SearchEvent>

    interface View : ListContract.View<SearchEvent>
}
