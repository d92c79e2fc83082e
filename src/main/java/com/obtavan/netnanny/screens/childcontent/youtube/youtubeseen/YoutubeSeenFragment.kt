/*
 * Lists watched YouTube events on the shared list fragment, and its adapter fills each row with a
 * title, a tappable link, a runtime subtitle and a thumbnail. The presenter comes from the
 * injector with a string argument, and link taps go back to that presenter, which forwards the
 * URL.
 */
package com.obtavan.netnanny.screens.childcontent.youtube.youtubeseen

import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.model.YoutubeEvent
import com.obtavan.netnanny.core.model.getThumbUrl
import com.obtavan.netnanny.core.model.getUrl
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.createUrlSpannable
import com.obtavan.netnanny.screens.list.ListFragment
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection

import ru.escapetech.zift.parent.R

class YoutubeSeenFragment : ListFragment<YoutubeEvent>(), YoutubeSeenContract.View {

    override val emptyImage: Int? = R.drawable.btn_tab_youtube_empty_with_padding
    override val emptyText: Int? = R.string.no_views_yet

    protected inner class SeenEventsAdapter(data: OrderedRealmCollection<YoutubeEvent>) : ListAdapter(data) {

        override val itemLayout = R.layout.item_youtube_seen

        inner class ViewHolder(root: View) : ListAdapter.ViewHolder(root) {
            init {
                // Without LinkMovementMethod the ClickableSpan in the link text would not react to
                // taps; it is set once per holder rather than on every bind.
                root.findViewById<TextView>(R.id.link).movementMethod = LinkMovementMethod.getInstance()
            }
        }

        override fun createViewHolder(view: View) = ViewHolder(view)

        override fun onBindViewHolder(holder: ListAdapter.ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = getItem(position)
            holder.root.findViewById<TextView>(R.id.title).text = item?.title
            holder.root.findViewById<TextView>(R.id.link).text = item?.getUrl()?.let {
                // The click lambda casts the presenter to YoutubeSeenPresenter and reports the
                // bound item; a null item or URL leaves the link text null.
                it.createUrlSpannable(requireContext()) { (presenter as YoutubeSeenPresenter).onEventUrlCLicked(item) }
            }
            // A missing item or runtime counts as 0 seconds and shows as "00:00:00".
            var sub = getString(R.string.runtime) + ": " + toElapsedTime(item?.runtime ?: 0L)
            val info = ChildrenController.getFormattedInfoString(null, item?.deviceId,
                    item?.time, sub)
            holder.root.findViewById<TextView>(R.id.subtitle).text = info
            Picasso.get().load(item?.getThumbUrl()).into(holder.root.findViewById<ImageView>(R.id.icon))
        }

        // Pads a short "mm:ss" result to "hh:mm:ss"
        fun toElapsedTime(seconds: Long): String {
            val formatted = DateUtils.formatElapsedTime(seconds)
            // A length below 6 means there is no hours part: 75 seconds formats as "01:15" and
            // becomes "00:01:15", while 3700 gives "1:01:40", which is kept as is.
            return if(formatted.length < 6) {
                "00:$formatted"
            } else {
                formatted
            }
        }
    }

    override fun getAdapter(data: OrderedRealmCollection<YoutubeEvent>) = SeenEventsAdapter(data)

    /**
     * requireArguments throws if the fragment has no arguments; the "EXTRA_STRING" value goes to
     * the injector along with this view.
     */
    override fun askPresenter() = PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))

}
