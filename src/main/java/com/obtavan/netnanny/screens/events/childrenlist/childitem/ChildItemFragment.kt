/*
 * Renders one child's card: the avatar, the name, a location status line and a last-seen status
 * line, with a time-info fragment and a current-rule fragment nested inside. The child id comes
 * from the "EXTRA_STRING" argument. It is passed to the presenter injector and to both nested
 * fragments, each of which also gets its OVERVIEW screen name. The presenter then drives the view
 * through showUser and setExpired. Both share the isExpired flag, so the avatar's semitransparency
 * follows whichever of the two calls ran last.
 */
package com.obtavan.netnanny.screens.events.childrenlist.childitem

import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.core.toDate
import com.obtavan.netnanny.core.model.isOffline
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.currentrule.CurrentRuleContract
import com.obtavan.netnanny.screens.currentrule.CurrentRuleFragment
import com.obtavan.netnanny.screens.parseHtml
import com.obtavan.netnanny.screens.timeinfo.TimeInfoContract
import com.obtavan.netnanny.screens.timeinfo.TimeInfoFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AvatarView
import java.text.DateFormat
import kotlinx.android.synthetic.main.item_overview_child.*
import ru.escapetech.zift.parent.R

class ChildItemFragment : BaseFragment<ChildItemContract.Presenter>(), ChildItemContract.View {

    override val layoutResource = R.layout.item_overview_child

    /**
     * requireArguments throws an IllegalStateException if the fragment was created without
     * arguments.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(
            this,
            requireArguments().getString("EXTRA_STRING")
        )
    }

    private var exclamationDrawable: Drawable? = null
    /**
     * Belongs to the fragment instance, not its view, so only a new instance starts again at
     * false.
     */
    private var wasCreated = false

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userAvatar.setMode(AvatarView.Mode.OVERVIEW)
        userAvatar.setOnClickListener {
            presenter?.onUserAvatarClicked()
        }

        // Child fragments are added only once, even if the view is created again
        if (!wasCreated) {
            // If the id is null, both nested fragments get no arguments at all, including their
            // screen name.
            val uuid = requireArguments().getString("EXTRA_STRING")
            val timeInfoScreen = TimeInfoContract.Screen.OVERVIEW
            val timeInfoFragment = TimeInfoFragment::class.java.newInstance().apply {
                if (uuid != null) {
                    val bundle = Bundle()
                    bundle.putString("EXTRA_STRING", uuid)
                    bundle.putString("EXTRA_STRING_2", timeInfoScreen.name)
                    arguments = bundle
                }
            }

            val screen = CurrentRuleContract.Screen.OVERVIEW
            val fragment = CurrentRuleFragment::class.java.newInstance().apply {
                if (uuid != null) {
                    val bundle = Bundle()
                    bundle.putString("EXTRA_STRING", uuid)
                    bundle.putString("EXTRA_STRING_2", screen.name)
                    arguments = bundle
                }
            }

            // Both nested fragments go into their container views in a single transaction.
            childFragmentManager.beginTransaction()
                .add(R.id.timeInfoFragmentRoot, timeInfoFragment)
                .add(R.id.currentRuleFragmentRoot, fragment)
                .commit()

            wasCreated = true
        }

        // Used by showUser as the left icon of the bottom status line when the child is offline.
        exclamationDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_exclamation)
    }

    override fun showUser(user: User) {
        userAvatar.setUser(user)
        // Reapplies the flag that setExpired last chose, so that a user update keeps the same
        // avatar state.
        userAvatar.forceSemitransparent = isExpired

        nameTextView.text = user.baseInfo?.name
        val offline = user.isOffline
        // There are three cases. With no latest location, the line reads "no locations yet". When
        // the child is offline with a location, it reads "last logged location". When the child is
        // online, it reads "location since" followed by the short date and time of that location.
        topStatus.text = parseHtml(
            if (user.latestLocation != null) {
                if (offline)
                    "<b>" + getString(R.string.map_shows_last_logged_location) + "</b>"
                else
                    "<b>" + getString(R.string.device_location_since) + "</b> " + DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                    ).format(user.latestLocation?.time?.toDate())
            } else {
                "<b>" + getString(R.string.no_locations_yet) + "</b>"
            }
        )

        // Hidden when there is no last-seen value, though its icon and text are still set below.
        bottomStatus.visible(user.status?.lastSeen != null)
        bottomStatus.setCompoundDrawablesWithIntrinsicBounds(
            if (offline) exclamationDrawable else null,
            null,
            null,
            null
        )
        // When offline, the label and the rest of the line share one colour; when online, they use
        // two different colours. A missing last-seen time leaves the text after "last online"
        // empty.
        bottomStatus.text = parseHtml(
            (if (offline) "<font color=\"#f35d5d\">" else "<font color=\"#8067b7\">") +
                    getString(R.string.status) + "</font>" + " " +
                    (if (offline) "<font color=\"#f35d5d\">" else "<font color=\"#b9b9b9\">") +
                    getString(R.string.last_online) + " " +
                    (user.status?.lastSeen?.time?.let {
                        DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT
                        ).format(it)
                    } ?: "") +
                    "</font>"
        )
    }

    override fun setExpired(value: Boolean) {
        isExpired = value

        userAvatar.forceSemitransparent = isExpired
    }

    /**
     * Shared by setExpired and showUser, and false until setExpired is called.
     */
    private var isExpired = false
}
