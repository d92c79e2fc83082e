/*
 * Renders the social media protection screen and forwards every user action to the presenter,
 * which answers through the view methods. Two RecyclerViews use the SettingsAdapter class: the
 * applications list offers allow, protect and block, and the services list offers only allow and
 * block. Each row shows its setting's current action by selecting one of its buttons, and a tap
 * reports that setting plus the chosen action. The presenter is obtained in askPresenter from the
 * fragment's string argument, and the help and how-it-works dialogs are child DialogFragments that
 * show a layout with a close button.
 */
package com.obtavan.netnanny.screens.protectedsocialmedia

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.SocialMediaSetting
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AvatarView
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import ru.escapetech.zift.parent.R

class SocialMediaFragment : BaseFragment<SocialMediaContract.Presenter>(),
    SocialMediaContract.View {
    override val layoutResource = R.layout.fragment_social_media

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The left action bar button goes to mainPresenter, not to this screen's presenter; both
        // are nullable, so a tap before they exist does nothing.
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.helpMe).setOnClickListener {
            presenter?.onHelpClicked()
        }
        requireView().findViewById<TextView>(R.id.howItWorks).setOnClickListener {
            presenter?.onHowItWorksClicked()
        }
        // Both block buttons always send true; whether they can be tapped is controlled by
        // setBlockAllEnabled and setBlockServicesEnabled.
        requireView().findViewById<TextView>(R.id.blockSocialMediaApps).setOnClickListener {
            presenter?.onBlockAllChanged(true)
        }
        requireView().findViewById<TextView>(R.id.blockUnprotected).setOnClickListener {
            presenter?.onBlockUnsupportedChanged(true)
        }
    }

    override fun askPresenter() {
        // requireArguments throws if the fragment was created without arguments, and a missing
        // EXTRA_STRING key passes null to the injector.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun showSocialMediaApplications(applications: List<SocialMediaSetting>) {
        // The layout manager, animator and adapter are set up only on the first call; later calls
        // just swap the data on the existing adapter. Passing true lets application rows show the
        // protect button.
        val applicationsList = requireView().findViewById<RecyclerView>(R.id.list1).apply {
            if (adapter == null) {
                layoutManager = LinearLayoutManager(activity)
                itemAnimator = null
                adapter = SettingsAdapter(true)
            }
        }

        (applicationsList.adapter as SettingsAdapter).data = applications
    }

    override fun showSocialMediaServices(services: List<SocialMediaSetting>) {
        val servicesList = requireView().findViewById<RecyclerView>(R.id.list2).apply {
            if (adapter == null) {
                layoutManager = LinearLayoutManager(activity)
                itemAnimator = null
                adapter = SettingsAdapter(false)
            }
        }

        (servicesList.adapter as SettingsAdapter).data = services
    }

    override fun setBlockAllEnabled(value: Boolean) {
        requireView().findViewById<TextView>(R.id.blockSocialMediaApps).isEnabled = value
    }

    override fun setBlockServicesEnabled(value: Boolean) {
        requireView().findViewById<TextView>(R.id.blockUnprotected).isEnabled = value
    }

    override fun displayHowItWorksDialog() {
        HowItWorksDialog().show(childFragmentManager, HowItWorksDialog::class.java.name)
    }

    override fun displayHelpDialog() {
        HelpDialog().show(childFragmentManager, HelpDialog::class.java.name)
    }

    inner class SettingsAdapter(private val isProtectAllowed: Boolean) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {
        /**
         * Setting an equal list does nothing; any different list rebinds every row through
         * notifyDataSetChanged, which is why item animations are turned off when the lists are set
         * up.
         */
        var data: List<SocialMediaSetting> = emptyList()
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        var isEnabled: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.item_social_application_setting, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = data[position]

            // All three buttons follow the adapter-wide isEnabled flag, which starts as true.
            holder.root.findViewById<TextView>(R.id.allow).isEnabled = isEnabled
            holder.root.findViewById<TextView>(R.id.protect).isEnabled = isEnabled
            holder.root.findViewById<TextView>(R.id.block).isEnabled = isEnabled

            // The Instagram entry is shown as a combined Facebook & Instagram item
            val combine = item.appName == "Instagram"

            holder.root.findViewById<TextView>(R.id.title).text =
                if (combine) "Facebook & Instagram" else item.appName

            // A combined row shows the bundled drawable in icon2 and hides the avatar, while any
            // other row loads iconUrl into the avatar and hides icon2, so a recycled holder never
            // keeps the wrong icon visible.
            if (combine) holder.root.findViewById<ImageView>(R.id.icon2).setImageResource(R.drawable.ic_fb_inst)
            else holder.root.findViewById<AvatarView>(R.id.icon).setImage(item.iconUrl, null)

            holder.root.findViewById<AvatarView>(R.id.icon).visible(!combine)
            holder.root.findViewById<ImageView>(R.id.icon2).visible(combine)

            val action = item.appAction.toContentAction()

            // At most one button ends up selected: for example PROTECT selects only protect, and
            // an action equal to none of the three leaves all unselected.
            holder.root.findViewById<TextView>(R.id.allow).isSelected =
                action == ContentAction.ALLOW
            holder.root.findViewById<TextView>(R.id.protect).isSelected =
                action == ContentAction.PROTECT
            holder.root.findViewById<TextView>(R.id.block).isSelected =
                action == ContentAction.BLOCK
        }

        override fun getItemCount() = data.size

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
            init {
                // The protect button is hidden, not removed, so its click listener is still
                // attached in service rows.
                root.findViewById<TextView>(R.id.protect).visible(isProtectAllowed)
                root.findViewById<TextView>(R.id.protect).setOnClickListener {
                    // adapterPosition is -1 for a holder that is not bound and can point past the
                    // end after the data shrinks; with 2 items, a stale position 2 fails itemCount
                    // > 2, so the tap is dropped instead of indexing out of range.
                    if (itemCount > adapterPosition && adapterPosition >= 0)
                        presenter?.onSettingActionChanged(data[adapterPosition], ContentAction.PROTECT)
                }
                root.findViewById<TextView>(R.id.allow).setOnClickListener {
                    if (itemCount > adapterPosition && adapterPosition >= 0)
                        presenter?.onSettingActionChanged(data[adapterPosition], ContentAction.ALLOW)
                }
                root.findViewById<TextView>(R.id.block).setOnClickListener {
                    if (itemCount > adapterPosition && adapterPosition >= 0)
                        presenter?.onSettingActionChanged(data[adapterPosition], ContentAction.BLOCK)
                }
            }
        }
    }

    /**
     * Builds a full-width dialog with no title from the help layout; the close view must exist in
     * that layout, because the !! lookup throws otherwise, and tapping it dismisses the fragment.
     */
    class HelpDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val theDialog = AppCompatDialog(activity, R.style.Dialog_NoTitle)
            theDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
            theDialog.setContentView(R.layout.dialog_social_media_protection_help)
            theDialog.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            theDialog.findViewById<View>(R.id.close)!!.setOnClickListener { dismiss() }
            return theDialog
        }
    }

    class HowItWorksDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val theDialog = AppCompatDialog(activity, R.style.Dialog_NoTitle)
            theDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
            theDialog.setContentView(R.layout.dialog_social_media_protection_how)
            theDialog.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            theDialog.findViewById<View>(R.id.close)!!.setOnClickListener { dismiss() }
            // All three choice views are marked selected at once, unlike list rows; each lookup
            // uses ?., so a view missing from the layout is skipped.
            theDialog.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.protect)?.isSelected = true
            theDialog.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.allow)?.isSelected = true
            theDialog.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.block)?.isSelected = true
            return theDialog
        }
    }
}
