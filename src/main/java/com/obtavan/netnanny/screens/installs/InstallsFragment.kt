/*
 * Shows the user's devices in a list backed by a live Realm collection, with a quota label and a
 * remove button on each row. The presenter pushes data in through bindDevices and
 * showCountAndLimit. Remove taps resolve the tapped row's device and go back to the presenter. The
 * action bar's back arrow goes to mainPresenter.
 */
package com.obtavan.netnanny.screens.installs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.getPassedTimeRelativeServerFormattedString
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.getPlatformIcon
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import ru.escapetech.zift.parent.R

class InstallsFragment : BaseFragment<InstallsContract.Presenter>(), InstallsContract.View {

    override val layoutResource: Int
        get() = R.layout.fragment_installs

    /**
     * Lazy because building it needs a context, which exists only once the fragment is attached.
     */
    private val divider: DividerItemDecoration by lazy {
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        divider
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If mainPresenter is null, the back tap does nothing.
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }
    }

    override fun showCountAndLimit(count: Int, limit: Int) {
        val quotaTextView = requireView().findViewById<TextView>(R.id.quotaTextView)
        // For example, count 3 and limit 5 give the installed_devices text followed by "3/5".
        quotaTextView.text = "${getString(R.string.installed_devices)} $count/$limit"
    }

    override fun bindDevices(devices: OrderedRealmCollection<UserDevice>) {
        val list = requireView().findViewById<RecyclerView>(R.id.list)

        // The list is set up only on the first call, and later calls are ignored. This keeps
        // repeated binds from stacking extra dividers, and the auto-updating adapter already
        // follows its collection.
        if (list.adapter == null) {
            val list = requireView().findViewById<RecyclerView>(R.id.list)
            list.layoutManager = LinearLayoutManager(activity)
            // With no item animator, live Realm updates redraw rows without change animations.
            list.itemAnimator = null
            list.adapter = DevicesAdapter(devices)
            list.addItemDecoration(divider)
        }
    }

    inner class DevicesAdapter(
        data: OrderedRealmCollection<UserDevice>
    ) : RealmRecyclerViewAdapter<UserDevice, DevicesAdapter.ViewHolder>(data, true) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_managed_device, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // getItem can return null, so every field below is read with safe calls.
            val item = getItem(position)

            holder.root.findViewById<TextView>(R.id.title).text = item?.name
            holder.root
                .findViewById<TextView>(R.id.installed)
                .apply {
                    // When created is null, the line is hidden and its text is set to null.
                    visible(item?.created != null)
                    text = item?.created?.let {
                        getString(
                            R.string.installed_format,
                            getPassedTimeRelativeServerFormattedString(it.time, false, false)
                        )
                    }
                }

            holder.root
                .findViewById<TextView>(R.id.used)
                .apply {
                    visible(item?.lastSeen != null)
                    // Built the same way as the installed line, but with a last_used prefix
                    // instead of a format string.
                    text = item?.lastSeen?.let {
                        "${requireContext().getString(R.string.last_used)} ${getPassedTimeRelativeServerFormattedString(it.time, false, false)}"
                    }
                }
            item?.let {
                holder.root.findViewById<ImageView>(R.id.typeImageView)
                    .setImageResource(it.getPlatformIcon(false))
            }
        }

        inner class ViewHolder(
            val root: android.view.View
        ) : RecyclerView.ViewHolder(root) {

            /**
             * The listener is attached once when the holder is created. It looks the device up by
             * adapterPosition at tap time, so a recycled holder removes whatever row it currently
             * shows.
             */
            init {
                root.findViewById<TextView>(R.id.remove).setOnClickListener {
                    getItem(adapterPosition)?.let {
                        // If no presenter is attached, the tap is dropped.
                        presenter?.onRemoveClicked(it)
                    }
                }
            }
        }
    }
}
