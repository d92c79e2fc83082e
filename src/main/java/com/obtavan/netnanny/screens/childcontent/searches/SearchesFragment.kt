/*
 * Shows a child's search events as a list, building on the generic list fragment for its empty
 * state and adapter. The presenter is obtained through the injector with the string argument
 * stored under "EXTRA_STRING". Each row shows the joined search terms, a device and time subtitle,
 * and a search-engine icon.
 */
package com.obtavan.netnanny.screens.childcontent.searches

import android.widget.TextView
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.model.SearchEngine
import com.obtavan.netnanny.core.model.SearchEvent
import com.obtavan.netnanny.core.model.toSearchEngine
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.list.ListFragment
import com.obtavan.netnanny.screens.widgets.AvatarView
import io.realm.OrderedRealmCollection
import ru.escapetech.zift.parent.R

class SearchesFragment : ListFragment<SearchEvent>(), SearchesContract.View {

    override val emptyImage: Int = R.drawable.btn_tab_searches_empty
    override val emptyText: Int = R.string.no_searches_yet

    override fun askPresenter() {
        // requireArguments throws if the fragment was created without arguments, and a missing key
        // passes null to the injector.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun getAdapter(data: OrderedRealmCollection<SearchEvent>) = SearchEventsAdapter(data)

    protected inner class SearchEventsAdapter(data: OrderedRealmCollection<SearchEvent>) : ListAdapter(data) {

        override val itemLayout: Int = R.layout.item_search_event

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            val searchEvent = getItem(position)
            // Terms are joined with the default ", " separator, so ["cats", "dogs"] gives "cats,
            // dogs". A null item or a null term list leaves the text null.
            holder.root.findViewById<TextView>(R.id.title).text = searchEvent?.searchTerms?.joinToString()
            holder.root.findViewById<TextView>(R.id.subtitle).text =
                    ChildrenController.getFormattedInfoString(null, searchEvent?.deviceId, searchEvent?.time)
            // A null engine, or a null result from toSearchEngine, falls back to the UNKNOWN icon.
            holder.root.findViewById<AvatarView>(R.id.icon).setImage((searchEvent?.engine?.toSearchEngine()
                    ?: SearchEngine.UNKNOWN).resId)
        }
    }

}
