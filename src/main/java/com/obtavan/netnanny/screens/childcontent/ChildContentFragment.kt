/*
 * Hosts a child's content screen: an action bar, an avatar, a blur overlay, two fixed child
 * fragments (time info and current rule) and a content area that is swapped per tab. Clicks and
 * tab changes go to the presenter, and the contract's view methods update the screen. Tab
 * fragments are created lazily and cached in one field per tab, each given a user id under
 * "EXTRA_STRING". When the shown fragment is an ExpandableTab, this fragment becomes its listener
 * and drives the bottom tongue, while an ExpandableTabOrchestrator built from the tongue and top
 * views handles expand and collapse.
 */
package com.obtavan.netnanny.screens.childcontent

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.childcontent.alerts.AlertsFragment
import com.obtavan.netnanny.screens.childcontent.locationhistory.LocationHistoryFragment
import com.obtavan.netnanny.screens.childcontent.screentime.ScreenTimeFragment
import com.obtavan.netnanny.screens.childcontent.searches.SearchesFragment
import com.obtavan.netnanny.screens.childcontent.youtube.YoutubeFragment
import com.obtavan.netnanny.screens.currentrule.CurrentRuleContract
import com.obtavan.netnanny.screens.currentrule.CurrentRuleFragment
import com.obtavan.netnanny.screens.timeinfo.TimeInfoContract
import com.obtavan.netnanny.screens.timeinfo.TimeInfoFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AvatarView
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import com.obtavan.netnanny.screens.widgets.CustomTabsLayout
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import ru.escapetech.zift.parent.R

class ChildContentFragment : BaseFragment<ChildContentContract.Presenter>(), ChildContentContract.View, ExpandableTab.Listener {

    /**
     * Starts false, so onStateUpdated keeps the tongue hidden until setPremium(true) arrives.
     */
    private var isPremium: Boolean = false
    /**
     * Built at the end of each onViewCreated. Calling collapseTab, or setPremium changing to
     * false, before then throws UninitializedPropertyAccessException.
     */
    private lateinit var expandableTabOrchestrator: ExpandableTabOrchestrator

    /**
     * The cached tab fragments are kept across tab switches, so returning to a tab reuses the same
     * instance and its arguments.
     */
    private var searchesFragment: SearchesFragment? = null
    private var screenTimeFragment: ScreenTimeFragment? = null
    private var alertsFragment: AlertsFragment? = null
    private var youtubeFragment: YoutubeFragment? = null
    private var locationHistoryFragment: LocationHistoryFragment? = null
    /**
     * The fragment last placed in fragmentContent. The orchestrator's collapse callback and
     * onStateUpdated read it.
     */
    private var currentFragment: BaseFragment<*>? = null
    /**
     * Lives in the fragment instance rather than the view, so when the view is rebuilt the fixed
     * fragments are not added again and the initial tab is not reselected.
     */
    private var wasCreated = false

    override val layoutResource: Int
        get() = R.layout.fragment_child_content

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back navigation goes to mainPresenter, not to this screen's presenter.
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked { mainPresenter?.onBackPressed() }

        requireView().findViewById<AvatarView>(R.id.userAvatar).setMode(AvatarView.Mode.CHILD_PROFILE)
        requireView().findViewById<View>(R.id.profileSettings).setOnClickListener {
            presenter?.onChildProfileClicked()
        }

        // Tab layout reports the tab key; map it back to the matching Tab
        requireView().findViewById<CustomTabsLayout>(R.id.tabLayout).setOnActiveTabChangedListener { tab ->
            ChildContentContract.Tab.values().firstOrNull { it.string == tab }?.let { presenter?.onTabSelected(it) }
        }

        // Blurs the content of blurRoot at radius 5 and uses the window background where the frame
        // is cleared. setBlur only toggles this view's visibility.
        requireView().findViewById<BlurView>(R.id.blur)
                .setupWith(requireView().findViewById<FrameLayout>(R.id.blurRoot))
                .setFrameClearDrawable(requireActivity().window.decorView.background)
                .setBlurAlgorithm(RenderScriptBlur(requireContext()))
                .setBlurRadius(5f).setHasFixedTransformationMatrix(true)

        requireView().findViewById<Button>(R.id.seeMoreButton).setOnClickListener {
            presenter?.onSeeMoreClicked()
        }

        if (!wasCreated) {
            // The child id, under the same key that askPresenter reads.
            val childID = requireArguments().getString("EXTRA_STRING")
            val timeInfoFragment = TimeInfoFragment()
            // If the id is missing, both fragments are still added, but without arguments.
            if (childID != null) {
                timeInfoFragment.arguments = Bundle().apply {
                    putString("EXTRA_STRING", childID)
                    putInt("EXTRA_INT", R.style.ThemeOverlay_Base_AppTheme_Dark)
                    putString("EXTRA_STRING_2", TimeInfoContract.Screen.CHILD.name)
                }
            }
            val currentRuleFragment = CurrentRuleFragment()
            if (childID != null) {
                currentRuleFragment.arguments = Bundle().apply {
                    putString("EXTRA_STRING", childID)
                    putInt("EXTRA_INT", R.style.ThemeOverlay_Base_AppTheme_Dark)
                    putString("EXTRA_STRING_2", CurrentRuleContract.Screen.CHILD.name)
                }
            }
            // Both fixed fragments are added in one transaction, each into its own container.
            childFragmentManager.beginTransaction()
                    .add(R.id.timeInfoFragmentRoot, timeInfoFragment)
                    .add(R.id.currentRuleFragmentRoot, currentRuleFragment)
                    .commit()
            wasCreated = true
            // Reports Searches as the starting tab, only on first creation.
            presenter?.onTabSelected(ChildContentContract.Tab.SEARCHES)
        }

        // Rebuilt on every view creation because it holds this view's tongue and top views. Expand
        // changes go to the presenter, and collapse state goes to the current tab.
        expandableTabOrchestrator = ExpandableTabOrchestrator(
            object : ExpandableTabOrchestrator.ExpandListener {
                override fun onExpanded(value: Boolean) {
                    presenter?.onTabExpanded(value)
                }

                // Only a current fragment that implements ExpandableTab receives the collapse
                // state.
                override fun setCollapsed(value: Boolean) {
                    (currentFragment as? ExpandableTab)?.setCollapsed(value)
                }
            },
            requireView().findViewById(R.id.tongueBottom),
            requireView().findViewById(R.id.tongueTop),
            requireView().findViewById(R.id.top)
        )
    }

    override fun askPresenter() {
        // Injection is keyed by the child id from the arguments, which is null if the argument is
        // missing.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun setPremium(value: Boolean) {
        // Repeated values are ignored, and only a change from premium to non-premium collapses the
        // tab. For example, true then false collapses it, while false then false does nothing.
        if (value != isPremium) {
            isPremium = value
            if (!isPremium) expandableTabOrchestrator.collapseTab()
        }
    }

    override fun showUser(user: User) {
        // Falls back to an empty title when the user has no base info or no name.
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setTitle(user.baseInfo?.name ?: "")
        requireView().findViewById<AvatarView>(R.id.userAvatar).setUser(user)
    }

    override fun showTab(userId: String, tab: ChildContentContract.Tab) {
        // Each branch returns the cached fragment, or creates one with userId under EXTRA_STRING
        // and caches it. A cached fragment keeps the userId it was created with, even if a
        // different one is passed later.
        val fragment = when (tab) {
            ChildContentContract.Tab.SEARCHES -> searchesFragment ?: SearchesFragment().also {
                it.arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.also { searchesFragment = it }
            ChildContentContract.Tab.SCREEN_TIME -> screenTimeFragment ?: ScreenTimeFragment().also {
                it.arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.also { screenTimeFragment = it }
            ChildContentContract.Tab.ALERT -> alertsFragment ?: AlertsFragment().also {
                it.arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.also { alertsFragment = it }
            ChildContentContract.Tab.YOUTUBE -> youtubeFragment ?: YoutubeFragment().also {
                it.arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.also { youtubeFragment = it }
            ChildContentContract.Tab.LOCATION -> locationHistoryFragment ?: LocationHistoryFragment().also {
                it.arguments = Bundle().apply { putString("EXTRA_STRING", userId) }
            }.also { locationHistoryFragment = it }
        }

        // Hidden first, so a tab that is not an ExpandableTab never shows the previous tab's
        // tongue.
        requireView().findViewById<TextView>(R.id.tongueBottom).visible(false)
        (fragment as? ExpandableTab)?.also {
            // Registered on every show. The label and visibility set here come from the tab alone,
            // without the premium and orchestrator checks that onStateUpdated applies.
            it.setListener(this)
            requireView().findViewById<TextView>(R.id.tongueBottom).apply {
                text = getString(it.label)
                visible(it.canExpand())
            }
        }

        // Replace removes the previous tab's fragment, with fades for enter, exit and pop. No back
        // stack entry is added, so Back does not return to the previous tab.
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out)
                .replace(R.id.fragmentContent, fragment).commit()
        // Must be set after the commit call so that later callbacks act on the newly shown tab.
        currentFragment = fragment
    }

    override fun setBlur(value: Boolean) {
        requireView().findViewById<BlurView>(R.id.blur).visible(value)
    }

    override fun collapseTab() {
        expandableTabOrchestrator.collapseTab()
    }

    override fun onStateUpdated() {
        // The tongue can show only when the current tab can expand and the orchestrator is neither
        // expanded nor listening.
        val canShow = (currentFragment as? ExpandableTab)?.let { it.canExpand() && !expandableTabOrchestrator.tongueExpanded && !expandableTabOrchestrator.tongueListening }
        // canShow is null for a tab that is not an ExpandableTab, and null == true is false, so
        // the tongue hides. It also hides whenever the user is not premium.
        requireView().findViewById<TextView>(R.id.tongueBottom).visible(canShow == true && isPremium)
    }
}
