package com.obtavan.netnanny.screens.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter whose rows are fragments, added as children of the given fragment.
 */
abstract class FragmentAdapter(private val fragment: Fragment) : RecyclerView.Adapter<FragmentAdapter.ViewHolder>() {

    abstract fun createFragment(position: Int): Fragment

    class ViewHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(FrameLayout(parent.context).apply {
        /**
         * Each container needs a unique id, because the fragment transaction adds the row's
         * fragment by container id.
         */
        id = View.generateViewId()
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    /**
     * There is nothing to bind, because the row's content is its fragment, placed when the row
     * attaches.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}

    // The row's fragment goes in once its container is in the window, where the fragment manager finds it
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        val child = createFragment(holder.adapterPosition)
        val view = child.view
        // A new fragment is added synchronously with commitNow. One that is already added keeps
        // its state, and only its view is moved into this container.
        if (!child.isAdded) {
            holder.container.removeAllViews()
            fragment.childFragmentManager.beginTransaction().add(holder.container.id, child).commitNow()
        } else if (view != null && view.parent != holder.container) {
            (view.parent as? ViewGroup)?.removeView(view)
            // The view was detached from its old parent first, because a view can have only one
            // parent.
            holder.container.removeAllViews()
            holder.container.addView(view)
        }
    }
}
