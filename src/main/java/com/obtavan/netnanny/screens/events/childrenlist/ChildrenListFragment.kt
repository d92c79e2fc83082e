/*
 * Shows one nested fragment per child id in a scrolling list. The adapter is built the first time
 * a non-empty id list arrives, and each item fragment it creates is cached by position. Each item
 * fragment gets its id under the "EXTRA_STRING" argument key, which the item fragment then reads
 * to set up its own presenter and nested fragments.
 */
package com.obtavan.netnanny.screens.events.childrenlist

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.events.childrenlist.childitem.ChildItemFragment
import com.obtavan.netnanny.screens.widgets.FragmentAdapter
import kotlinx.android.synthetic.main.fragment_children_list.*
import ru.escapetech.zift.parent.R

class ChildrenListFragment : BaseFragment<ChildrenListContract.Presenter>(),
    ChildrenListContract.View {

    override val layoutResource = R.layout.fragment_children_list

    override fun bindChildren(children: List<String>) {
        // The adapter is set up only once: later calls, even with a changed list, keep the first
        // list, and an empty list sets nothing up.
        if (childrenList.adapter == null && children.isNotEmpty()) {
            childrenList.layoutManager = LinearLayoutManager(activity)
            childrenList.itemAnimator = null
            childrenList.adapter = ChildrenAdapter(children)
            childrenList.addItemDecoration(divider)
        }
    }

    /**
     * Built on first use because it needs the fragment's context, which is why it cannot be
     * created at construction; the drawable is asserted non-null.
     */
    val divider by lazy {
        DividerItemDecoration(context, LinearLayoutManager.VERTICAL).apply {
            setDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.divider_with_padding
                )!!
            )
        }
    }

    private inner class ChildrenAdapter(
        private val data: List<String>
    ) : FragmentAdapter(this@ChildrenListFragment) {

        override fun getItemCount(): Int {
            return data.size
        }

        // Fragments already created, keyed by adapter position
        private val fragments: MutableMap<Int, Fragment> = mutableMapOf()

        /**
         * Returns the cached fragment for a position if there is one. Otherwise it creates a
         * fragment, gives it the id at that position and caches it.
         */
        override fun createFragment(position: Int): Fragment {
            val idx = position
            return if (fragments[idx] != null) {
                fragments[idx]!!
            } else {
                val uuids = position.let { data[it] }
                ChildItemFragment::class.java.newInstance().apply {
                    if (uuids != null) {
                        val bundle = Bundle()
                        bundle.putString("EXTRA_STRING", uuids)
                        arguments = bundle
                    }
                    fragments[position] = this
                }
            }
        }
    }
}
