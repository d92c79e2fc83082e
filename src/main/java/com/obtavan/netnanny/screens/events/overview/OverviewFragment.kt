package com.obtavan.netnanny.screens.events.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obtavan.netnanny.screens.events.childrenlist.ChildrenListFragment
import com.obtavan.netnanny.screens.events.location.LocationFragment
import ru.escapetech.zift.parent.R

/**
 * The back panel of the events screen: the family map above the children's cards.
 */
class OverviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the fragment manager restores both children itself.
        if (childFragmentManager.findFragmentById(R.id.childrenListRoot) == null) {
            // Both children are added in one transaction, so either both exist or neither does,
            // and checking childrenListRoot alone is enough.
            childFragmentManager.beginTransaction()
                .add(R.id.locationRoot, LocationFragment())
                .add(R.id.childrenListRoot, ChildrenListFragment())
                .commit()
        }
    }
}
