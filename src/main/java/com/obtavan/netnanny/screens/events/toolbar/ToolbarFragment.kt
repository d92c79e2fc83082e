/*
 * Renders the events toolbar: an app advisor button, a menu button, an access-request counter
 * badge, a no-connection banner and a horizontal list of child avatars. Every tap goes to the
 * presenter, and the ToolbarContract.View methods let the presenter update the toolbar. The popup
 * menu is rebuilt on each displayMenu call, and the companion ids link its items to presenter
 * callbacks. The expired flag is stored in the fragment and pushed into the list adapter, which
 * redraws every avatar when the flag changes.
 */
package com.obtavan.netnanny.screens.events.toolbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AvatarView
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import kotlinx.android.synthetic.main.fragment_events_toolbar.*
import kotlinx.android.synthetic.main.fragment_events_toolbar.view.*
import kotlinx.android.synthetic.main.item_toolbar_child.view.*
import ru.escapetech.zift.parent.R

class ToolbarFragment : BaseFragment<ToolbarContract.Presenter>(), ToolbarContract.View {
    /**
     * These are the popup item ids: getPopupMenu adds the items under them and its click listener
     * switches on them, so each must stay unique.
     */
    companion object {
        const val MENU_ID_ADD_CHILD = 0
        const val MENU_ID_BUY_NET_NANNY = 1
        const val MENU_ID_MANAGE_GENERAL_SETTINGS = 2
        const val MENU_ID_MANAGE_DEVICES = 3
        const val MENU_ID_MANAGE_OUR_LOCATIONS = 4
        const val MENU_ID_MANAGE_ACCESS_REQUESTS = 5
        const val MENU_ID_TROUBLESHOOTING = 6
        const val MENU_ID_HELP = 7
        const val MENU_ID_ABOUT = 8
    }

    override val layoutResource: Int = R.layout.fragment_events_toolbar

    /**
     * Stored so that an adapter created later in bindChildren starts with the current expired
     * state, even if setExpired ran first.
     */
    private var isExpired = false

    /**
     * Builds a new menu anchored to menuButton and needs the fragment's view to exist, since
     * view!! throws otherwise. Every item has group 0 and order 0, so the sequence of add calls
     * decides placement.
     */
    private fun getPopupMenu(): PopupMenu {
        val menu = PopupMenu(requireContext(), view!!.menuButton)

        menu.menu.run {
            add(0, MENU_ID_ADD_CHILD, 0, R.string.add_child_profile)
            add(0, MENU_ID_BUY_NET_NANNY, 0, R.string.buy_net_nanny)
            add(0, MENU_ID_MANAGE_GENERAL_SETTINGS, 0, R.string.general_settings)
            add(0, MENU_ID_MANAGE_DEVICES, 0, R.string.manage_installs)
            add(0, MENU_ID_MANAGE_OUR_LOCATIONS, 0, R.string.manage_our_locations)
            add(0, MENU_ID_MANAGE_ACCESS_REQUESTS, 0, R.string.manage_requests)
            add(0, MENU_ID_TROUBLESHOOTING, 0, R.string.troubleshooting)
            add(0, MENU_ID_HELP, 0, R.string.help)
            add(0, MENU_ID_ABOUT, 0, R.string.about)
        }

        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                MENU_ID_ADD_CHILD -> presenter?.onMenuAddChildClicked()
                MENU_ID_BUY_NET_NANNY -> presenter?.onMenuBuyNetNannyClicked()
                MENU_ID_MANAGE_GENERAL_SETTINGS -> presenter?.onMenuManageGeneralSettingsClicked()
                MENU_ID_MANAGE_DEVICES -> presenter?.onMenuInstallsManagementClicked()
                MENU_ID_MANAGE_OUR_LOCATIONS -> presenter?.onMenuLocationsManagementClicked()
                MENU_ID_MANAGE_ACCESS_REQUESTS -> presenter?.onMenuRequestsManagementClicked()
                MENU_ID_TROUBLESHOOTING -> presenter?.onMenuTroubleshootingClicked()
                MENU_ID_HELP -> presenter?.onMenuHelpClicked()
                MENU_ID_ABOUT -> presenter?.onMenuAboutClicked()
            }
            // Returning true marks the click as handled, even for an id that has no branch.
            true
        }

        return menu
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appAdvisorButton.setOnClickListener {
            presenter?.onAppAdvisorClicked()
        }

        menuButton.setOnClickListener {
            presenter?.onMenuClicked()
        }

        // Tapping the counter badge leads to the same handler as the access-requests menu item.
        this.view!!.counter.setOnClickListener {
            presenter?.onMenuRequestsManagementClicked()
        }
    }

    override fun setConnectionState(connected: Boolean) {
        // The banner is visible only while disconnected.
        view!!.noConnectionRoot.visible(!connected)
    }

    override fun bindChildren(children: OrderedRealmCollection<User>) {
        // The adapter is created only on the first call, and later calls with another collection
        // are ignored. The auto-updating adapter keeps following the first collection.
        if (view!!.toolbarChildrenList.adapter == null) {
            view!!.toolbarChildrenList.apply {
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                itemAnimator = null
                adapter = ToolbarChildrenAdapter(children).apply {
                    forceSemitransparent = this@ToolbarFragment.isExpired
                }
            }
        }
    }

    override fun setNewAccessRequestsCount(value: Int) {
        // The badge hides at zero or below, but its text is still set: 3 shows "3", while 0 hides
        // the badge with "0" beneath.
        view!!.counter?.visible(value > 0)

        view!!.counterText?.text = "$value"
    }

    override fun displayMenu(isSubscriptionAvailable: Boolean, isSubscriptionDisabled: Boolean, isExpired: Boolean) {
        // Visibility is set after building and before show(). Here isExpired is the argument, not
        // the stored field. General settings, troubleshooting, help and about stay visible. Buy
        // shows only when available is true and disabled is false; any other pair hides it.
        getPopupMenu().apply {
            menu.findItem(MENU_ID_ADD_CHILD).isVisible = !isExpired
            menu.findItem(MENU_ID_BUY_NET_NANNY).isVisible = isSubscriptionAvailable && !isSubscriptionDisabled
            menu.findItem(MENU_ID_MANAGE_DEVICES).isVisible = !isExpired
            menu.findItem(MENU_ID_MANAGE_ACCESS_REQUESTS).isVisible = !isExpired
            menu.findItem(MENU_ID_MANAGE_OUR_LOCATIONS).isVisible = !isExpired

            show()
        }
    }

    override fun setExpired(value: Boolean) {
        // The value is stored first so bindChildren picks it up if the adapter doesn't exist yet.
        // Otherwise the adapter is updated directly.
        isExpired = value

        (view!!.toolbarChildrenList.adapter as? ToolbarChildrenAdapter)?.forceSemitransparent = isExpired
    }

    /**
     * Passing true as autoUpdate makes the list follow changes to the Realm collection without
     * manual notify calls.
     */
    inner class ToolbarChildrenAdapter(data: OrderedRealmCollection<User>) : RealmRecyclerViewAdapter<User, ToolbarChildrenAdapter.ViewHolder>(data, true) {
        var forceSemitransparent = false
            set(it) {
                // The equality check skips a full rebind when the same value is set again. A real
                // change calls notifyDataSetChanged because every visible avatar's transparency
                // depends on the flag.
                if (field != it) {
                    field = it
                    notifyDataSetChanged()
                }
            }

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
            init {
                // The avatar mode is set once per holder because it doesn't vary by item.
                root.userAvatar.setMode(AvatarView.Mode.TOOLBAR)

                root.setOnClickListener {
                    // adapterPosition is read at click time, so it gives the holder's current row.
                    // If getItem returns null, nothing is forwarded.
                    getItem(adapterPosition)?.apply {
                        presenter?.onChildClicked(this)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return LayoutInflater.from(parent.context).inflate(R.layout.item_toolbar_child, parent, false)
                    .let {
                        ViewHolder(it)
                    }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The adapter-wide flag is applied on every bind so a recycled holder doesn't keep an
            // earlier transparency.
            val item = getItem(position)
            holder.root.userAvatar.setUser(item)
            holder.root.userAvatar.forceSemitransparent = forceSemitransparent
        }
    }
}
