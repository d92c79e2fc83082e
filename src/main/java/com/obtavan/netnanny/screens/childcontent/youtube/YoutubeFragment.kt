/*
 * Hosts the YouTube screen and switches one container between a searches child fragment and a seen
 * child fragment. Tab button clicks go to the presenter, which calls back showTab with the child
 * id. showTab updates the buttons' selected state and then swaps in the matching fragment. Each
 * child fragment is created on its first display and kept in a field for reuse.
 */
package com.obtavan.netnanny.screens.childcontent.youtube

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.Fragment
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.childcontent.youtube.youtubesearches.YoutubeSearchesFragment
import com.obtavan.netnanny.screens.childcontent.youtube.youtubeseen.YoutubeSeenFragment
import ru.escapetech.zift.parent.R

class YoutubeFragment : BaseFragment<YoutubeContract.Presenter>(), YoutubeContract.View {

    override val layoutResource: Int = R.layout.fragment_youtube

    /**
     * Once cached, later showTab calls reuse this instance together with its original
     * "EXTRA_STRING" argument.
     */
    private var searchesFragment: YoutubeSearchesFragment? = null
    private var seenFragment: YoutubeSeenFragment? = null

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.tabSearches).setOnClickListener {
            presenter?.onTabSelected(YoutubeContract.Tab.SEARCHES)
        }

        requireView().findViewById<Button>(R.id.tabSeen).setOnClickListener {
            presenter?.onTabSelected(YoutubeContract.Tab.SEEN)
        }

        // The screen opens on the searches tab. If the presenter is null, no tab is shown from
        // here.
        presenter?.onTabSelected(YoutubeContract.Tab.SEARCHES)
    }

    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun showTab(userId: String, tab: YoutubeContract.Tab) {
        // Only the button that matches tab ends up selected.
        requireView().findViewById<Button>(R.id.tabSearches).isSelected = (tab == YoutubeContract.Tab.SEARCHES)
        requireView().findViewById<Button>(R.id.tabSeen).isSelected = (tab == YoutubeContract.Tab.SEEN)

        val fragment: Fragment = when (tab) {
            YoutubeContract.Tab.SEARCHES -> (searchesFragment ?: YoutubeSearchesFragment().apply {
                arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.apply { searchesFragment = this })
            YoutubeContract.Tab.SEEN -> (seenFragment ?: YoutubeSeenFragment().apply {
                arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.apply { seenFragment = this })
        }

        // Replace keeps a single child in the container. The transaction is not added to the back
        // stack, so Back does not step through tab changes.
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out)
                .replace(R.id.youtubeFragmentContent, fragment)
                .commit()
    }
}
