/*
 * Fragment showing named locations in a RecyclerView backed by a live Realm collection. The
 * presenter hands over the collection once, and the adapter keeps itself updated. A tap on a row
 * sends that location to the presenter, and the action bar's left button goes back through the
 * main presenter.
 */
package com.obtavan.netnanny.screens.namedlocations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.screens.base.BaseFragment
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import kotlinx.android.synthetic.main.fragment_named_locations.*
import kotlinx.android.synthetic.main.item_named_location.view.*
import ru.escapetech.zift.parent.R

class NamedLocationsFragment : BaseFragment<NamedLocationsContract.Presenter>(), NamedLocationsContract.View {

    override val layoutResource: Int = R.layout.fragment_named_locations

    /**
     * Lazy, so requireContext is only called on first bind, once the fragment is attached.
     */
    private val divider by lazy {
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        }
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        customActionBar.setOnLeftClicked { mainPresenter?.onBackPressed()}
    }


    override fun bindLocations(data: OrderedRealmCollection<NamedLocation>) {
        // Runs only for the first collection; later calls are ignored because the auto-updating
        // adapter already tracks changes.
        if (list.adapter == null) {
            list.layoutManager = LinearLayoutManager(activity)
            list.itemAnimator = null
            list.adapter = LocationsAdapter(data)
            list.addItemDecoration(divider)
        }
    }

    inner class LocationsAdapter(data: OrderedRealmCollection<NamedLocation>)
        : RealmRecyclerViewAdapter<NamedLocation, LocationsAdapter.ViewHolder>(data, true) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_named_location, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            getItem(position).apply {
                holder.root.name.text = this?.name
                // With no address the row shows the coordinates, for example latitude 55.7 and
                // longitude 37.6 as "55.7,37.6".
                holder.root.address.text = this?.address ?: "${this?.latitude},${this?.longitude}"
            }
        }

        inner class ViewHolder(val root: android.view.View) : RecyclerView.ViewHolder(root) {
            init {
                // The item is looked up at click time from the current adapter position, so it
                // matches the row even after updates.
                root.setOnClickListener { getItem(adapterPosition)?.apply { presenter?.onLocationClicked(this) } }
            }
        }
    }
}
