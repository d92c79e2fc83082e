/*
 * Ties the searches screen's view and presenter to the generic list contract, specialised for
 * SearchEvent records.
 */
package com.obtavan.netnanny.screens.childcontent.searches

import com.obtavan.netnanny.core.model.SearchEvent
import com.obtavan.netnanny.screens.list.ListContract

interface SearchesContract {

    interface View : ListContract.View<SearchEvent>

    interface Presenter : ListContract.Presenter<SearchEvent>

}
