/*
 * Lists search events on top of the shared list fragment. askPresenter asks the injector to attach
 * a presenter, keyed by the string stored under EXTRA_STRING in the arguments. getAdapter wraps
 * the Realm collection it is given. The adapter fills each row with the joined search terms, a
 * formatted device and time line, and an engine icon. When the list is empty, the no-searches
 * drawable and text are shown.
 */
package com.obtavan.netnanny.screens.childcontent.youtube.youtubesearches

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

class YoutubeSearchesFragment : ListFragment<SearchEvent>(), YoutubeSearchesContract.View {

    override val emptyImage: Int?
        get() = R.drawable.btn_tab_searches_empty

    override val emptyText: Int?
        get() = R.string.no_searches_yet


    /**
     * requireArguments throws if the fragment has no arguments. A missing EXTRA_STRING reaches the
     * injector as null.
     */
    override fun askPresenter() {
        PresenterInjector
            .getInstance()
            .injectPresenter(
                this,
                requireArguments().getString("EXTRA_STRING")
            )
    }

    override fun getAdapter(data: OrderedRealmCollection<SearchEvent>): SearchEventsAdapter = SearchEventsAdapter(data)

    protected inner class SearchEventsAdapter(data: OrderedRealmCollection<SearchEvent>) : ListAdapter(data) {

        override val itemLayout: Int = R.layout.item_search_event

        override fun onBindViewHolder(holder: ListAdapter.ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = getItem(position)
            // joinToString uses the default ", " separator, so terms [cats, dogs] show as "cats,
            // dogs". A null item or null term list sets null text, which TextView shows as empty.
            holder.root.findViewById<TextView>(R.id.title).text = item?.searchTerms?.joinToString()
            holder.root.findViewById<TextView>(R.id.subtitle).text = ChildrenController.getFormattedInfoString(null, item?.deviceId, item?.time)

            val icon = holder.root.findViewById<AvatarView>(R.id.icon)
            // Falls back to UNKNOWN when the item, its engine string or the conversion result is
            // null, so every row still gets an icon.
            val engine = item?.engine?.toSearchEngine() ?: SearchEngine.UNKNOWN
            icon.setImage(engine.resId)
        }
    }
}
