/*
 * Provides a Realm-backed list screen that subclasses finish by supplying an adapter and
 * empty-state resources. Both the list and the empty layout start hidden, and the presenter then
 * chooses what is visible through showEmptyView, showLoaderIndicator and bindData. The adapter
 * auto-updates from Realm, so bindData installs it only once. Binding the last row asks the
 * presenter for more data.
 */
package com.obtavan.netnanny.screens.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.screens.TimeItemDecoration
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import io.realm.OrderedRealmCollection
import io.realm.RealmObject
import io.realm.RealmRecyclerViewAdapter
import ru.escapetech.zift.parent.R

abstract class ListFragment<T : RealmObject> : BaseFragment<ListContract.Presenter<T>>(),
    ListContract.View<T> {
    override val layoutResource = R.layout.fragment_list
    /**
     * Overriding with null hides the retry button.
     */
    override val emptyButtonText: Int? = R.string.tap_to_retry
    override val emptyImage: Int? = null

    override val emptyText: Int? = null

    /**
     * When true, bindData also adds a TimeItemDecoration that reads from the installed adapter.
     */
    protected open val isTimeDecorated = true

    override fun showLoaderIndicator(value: Boolean) {
        // The spinner takes the empty icon's place while loading.
        requireView().findViewById<ImageView>(R.id.emptyIcon).visible(!value)
        requireView().findViewById<ProgressBar>(R.id.progressBar).visible(value)
    }

    override fun showEmptyView(value: Boolean) {
        // The empty layout and the list root are always toggled as opposites.
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visible(value)
        requireView().findViewById<LinearLayout>(R.id.listRoot).visible(!value)
    }


    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyImage?.let {
            requireView().findViewById<ImageView>(R.id.emptyIcon).setImageResource(it)
        } ?: run {
            requireView().findViewById<ImageView>(R.id.emptyIcon).visible(false)
        }

        emptyText?.let {
            requireView().findViewById<TextView>(R.id.emptyHint).text = getString(it)
        } ?: run {
            requireView().findViewById<TextView>(R.id.emptyHint).visible(false)
        }

        emptyButtonText?.let {
            requireView().findViewById<Button>(R.id.emptyRetryButton).text = getString(it)
        } ?: run {
            requireView().findViewById<Button>(R.id.emptyRetryButton).visible(false)
        }

        requireView().findViewById<Button>(R.id.emptyRetryButton).setOnClickListener {
            presenter?.onRetryButtonClicked()
        }

        // Both start hidden so nothing shows before the presenter picks data or the empty state.
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visible(false)
        requireView().findViewById<LinearLayout>(R.id.listRoot).visible(false)
    }

    override fun bindData(data: OrderedRealmCollection<T>) {
        // Only the first call that gets an adapter installs it, and later calls do nothing. If
        // getAdapter returns null, nothing is set and the next call tries again.
        if (requireView().findViewById<RecyclerView>(R.id.list).adapter == null) {
            getAdapter(data)?.let { adapter ->
                requireView().findViewById<RecyclerView>(R.id.list).apply {
                    layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                    itemAnimator = null
                    this.adapter = adapter
                    addItemDecoration(divider)
                    // The cast holds because the adapter assigned above is a ListAdapter.
                    if (isTimeDecorated) addItemDecoration(
                        TimeItemDecoration(
                            context,
                            this.adapter as RealmRecyclerViewAdapter<*, *>
                        )
                    )
                }
            }
        }
    }

    /**
     * Subclasses override this to build their adapter. The default null leaves the list empty.
     */
    protected open fun getAdapter(data: OrderedRealmCollection<T>): ListAdapter? {
        return null
    }

    /**
     * The true argument is autoUpdate, so the adapter follows changes to the Realm collection.
     */
    inner abstract class ListAdapter(data: OrderedRealmCollection<T>) :
        RealmRecyclerViewAdapter<T, ListAdapter.ViewHolder>(data, true) {
        abstract val itemLayout: Int

        protected open fun createViewHolder(view: android.view.View) = ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(this.itemLayout, parent, false)
            return createViewHolder(view)
        }

        /**
         * Binds no views itself, so an override that skips super loses the paging call. With
         * itemCount 20, binding position 19 calls onEndScrolled(19, item).
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)
            if (position == itemCount - 1 && item != null) {
                presenter?.onEndScrolled(position, item)
            }
        }

        open inner class ViewHolder(val root: android.view.View) : RecyclerView.ViewHolder(root)
    }

    /**
     * Built on first use in bindData, once a context exists. The !! throws if the drawable cannot
     * be loaded.
     */
    private val divider: DividerItemDecoration by lazy {
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        }
    }
}
