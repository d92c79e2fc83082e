/*
 * Implements the About screen's view. It forwards the back button to the main presenter and portal
 * taps to its own presenter, then writes whatever version line the presenter supplies.
 */
package com.obtavan.netnanny.screens.about

import android.os.Bundle
import android.widget.TextView

import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import ru.escapetech.zift.parent.R

class AboutFragment : BaseFragment<AboutContract.Presenter>(), AboutContract.View {

    override val layoutResource = R.layout.fragment_about

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked { mainPresenter?.onBackPressed() }
        view.findViewById<TextView>(R.id.portal).setOnClickListener { presenter?.onPortalClicked() }
    }

    override fun setVersionAndBuild(version: String, build: String) {
        // requireView throws when there is no view, so this must only be called between
        // onViewCreated and the view's destruction.
        requireView().findViewById<TextView>(R.id.version).text = getString(R.string.about_version, version, build)
    }
}
