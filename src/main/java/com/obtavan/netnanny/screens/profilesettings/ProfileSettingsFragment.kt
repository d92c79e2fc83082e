/*
 * Builds the profile settings screen: each row tap and each switch toggle goes to the presenter,
 * the back button goes to mainPresenter, and setSettings pushes the four switch states back in.
 * The presenter comes from PresenterInjector, keyed by the profile id stored under "EXTRA_STRING"
 * in the fragment arguments, and the same id is handed to a CurrentRuleFragment embedded as a
 * child. Every handler uses a safe call, so events that arrive while presenter or mainPresenter is
 * null are dropped.
 */
package com.obtavan.netnanny.screens.profilesettings

import android.os.Bundle
import android.widget.Switch
import android.widget.TextView

import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.currentrule.CurrentRuleContract
import com.obtavan.netnanny.screens.currentrule.CurrentRuleFragment
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import ru.escapetech.zift.parent.R

class ProfileSettingsFragment : BaseFragment<ProfileSettingsContract.Presenter>(), ProfileSettingsContract.View {

    /**
     * Set once the child rule fragment has been added. It lives on the fragment instance, so a
     * view recreated on the same instance, for example on return from the back stack, does not add
     * a second child.
     */
    private var wasCreated = false

    override val layoutResource: Int = R.layout.fragment_profile_settings

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CustomActionBar>(R.id.customActionBar)
                .setOnLeftClicked {
                    mainPresenter?.onBackPressed()
                }
        requireView().findViewById<TextView>(R.id.dailyScreenTime).setOnClickListener {
            presenter?.onDailyScreenTimeClicked()
        }
        requireView().findViewById<TextView>(R.id.contentFilters).setOnClickListener {
            presenter?.onContentFiltersSettingsClicked()
        }
        requireView().findViewById<TextView>(R.id.customContentFilters).setOnClickListener {
            presenter?.onCustomContentFiltersClicked()
        }
        requireView().findViewById<TextView>(R.id.websitesSettings).setOnClickListener {
            presenter?.onWebsitesSettingsClicked()
        }
        requireView().findViewById<TextView>(R.id.appSettings).setOnClickListener {
            presenter?.onAppSettingsClicked()
        }
        requireView().findViewById<TextView>(R.id.socialMediaProtection).setOnClickListener {
            presenter?.onSocialMediaProtectionClicked()
        }
        requireView().findViewById<TextView>(R.id.deviceAndDeviceStatus).setOnClickListener {
            presenter?.onDeviceAndDeviceStatusClicked()
        }
        requireView().findViewById<TextView>(R.id.avatarProfilePicture).setOnClickListener {
            presenter?.onAvatarProfileClicked()
        }
        // These listeners also run when setSettings assigns isChecked and the value actually
        // changes, so the presenter receives change callbacks for state it pushed itself.
        requireView().findViewById<Switch>(R.id.maskProfanity)
                .setOnCheckedChangeListener { _, isChecked -> presenter?.onProfanityMaskChanged(isChecked) }
        requireView().findViewById<Switch>(R.id.blockAndroidSettings)
                .setOnCheckedChangeListener { _, isChecked -> presenter?.onBlockDeviceSettingsChanged(isChecked) }
        requireView().findViewById<Switch>(R.id.forceSafeSearch)
                .setOnCheckedChangeListener { _, isChecked -> presenter?.onForceSafeSearchChanged(isChecked) }
        requireView().findViewById<Switch>(R.id.appRemovalProtection)
                .setOnCheckedChangeListener { _, isChecked -> presenter?.onRemovalProtectionChanged(isChecked) }

        requireView().findViewById<TextView>(R.id.removeProfileButton)
                .setOnClickListener {
                    presenter?.onRemoveProfileClicked()
                }

        // The childFragmentManager lookup covers a new instance whose wasCreated is false but
        // whose child was restored from saved state, for example after a configuration change.
        // Either check alone would allow a duplicate child.
        if (!wasCreated && childFragmentManager.findFragmentById(R.id.currentRuleFragmentRoot) == null) {
            // Embed the current rule screen for this profile, only on first creation
            val profileId = requireArguments().getString("EXTRA_STRING")
            val fragment = CurrentRuleFragment()
            // Without a profile id the child is added with no arguments at all, so it also gets no
            // theme and no screen value.
            if (profileId != null) {
                val bundle = Bundle()
                bundle.putString("EXTRA_STRING", profileId)
                bundle.putInt("EXTRA_INT", R.style.ThemeOverlay_Base_AppTheme_Dark)
                bundle.putString("EXTRA_STRING_2", CurrentRuleContract.Screen.SETTINGS.name)
                fragment.arguments = bundle
            }
            // commit() is asynchronous, so the child cannot be found by id until the pending
            // transaction runs.
            childFragmentManager.beginTransaction()
                    .add(R.id.currentRuleFragmentRoot, fragment)
                    .commit()
            wasCreated = true
        }

    }

    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(
                this,
                requireArguments().getString("EXTRA_STRING")
        )
    }

    /**
     * Each switch is looked up through requireView, which throws if this is called before
     * onViewCreated or after the view is destroyed.
     */
    override fun setSettings(
            isProfanityMaskEnabled: Boolean,
            isForceSafeSearchEnabled: Boolean,
            isRemovalProtectionEnabled: Boolean,
            isBlockAndroidSettingsEnabled: Boolean) {

        requireView().findViewById<Switch>(R.id.maskProfanity).isChecked = isProfanityMaskEnabled
        requireView().findViewById<Switch>(R.id.forceSafeSearch).isChecked = isForceSafeSearchEnabled
        requireView().findViewById<Switch>(R.id.appRemovalProtection).isChecked = isRemovalProtectionEnabled
        requireView().findViewById<Switch>(R.id.blockAndroidSettings).isChecked = isBlockAndroidSettingsEnabled
    }
}
