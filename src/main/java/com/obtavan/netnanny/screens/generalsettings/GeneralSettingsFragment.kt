/*
 * Fragment for the general settings screen. Once the view exists, it wires the action bar's left
 * button to mainPresenter and three text rows to this screen's presenter. The presenter decides
 * whether the subscription row is visible. Calls go through nullable references, so a tap without
 * an attached presenter does nothing.
 */
package com.obtavan.netnanny.screens.generalsettings

import android.os.Bundle
import android.widget.TextView

import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import ru.escapetech.zift.parent.R

class GeneralSettingsFragment : BaseFragment<GeneralSettingsContract.Presenter>(), GeneralSettingsContract.View {

    override val layoutResource = R.layout.fragment_general_settings

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back is handled by mainPresenter, not by this screen's presenter.
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.subscription).setOnClickListener {
            presenter?.onSubscriptionClicked()
        }

        requireView().findViewById<TextView>(R.id.changePassword).setOnClickListener {
            presenter?.onChangePasswordClicked()
        }

        requireView().findViewById<TextView>(R.id.logout).setOnClickListener {
            presenter?.onLogoutClicked()
        }
    }

    override fun setSubscriptionVisibility(value: Boolean) {
        // The row is looked up on each call. requireView throws if this runs while no view exists.
        requireView().findViewById<TextView>(R.id.subscription).visible(value)
    }
}
