/*
 * Shows a list of alert events, and labels each row as blocked or viewed with its category names,
 * a clickable link, device and time info and a settings button. The presenter delivers category
 * maps through setCategories and setCustomCategories, and each delivery rebinds every row so the
 * labels resolve against the new maps. The settings button passes the row's URL and category label
 * to the presenter. displayUrlSettingsDialog opens the nested dialog as a child fragment. On
 * apply, that dialog reaches back through its parent fragment to the presenter with the chosen
 * allow or block action.
 */
package com.obtavan.netnanny.screens.childcontent.alerts

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.model.AlertEvent
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.isBlockEvent
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.core.model.toContentType
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.formatURLAsClickable
import com.obtavan.netnanny.screens.list.ListFragment
import com.obtavan.netnanny.screens.widgets.AvatarView
import io.realm.OrderedRealmCollection
import ru.escapetech.zift.parent.R

class AlertsFragment : ListFragment<AlertEvent>(), AlertsContract.View {

    /**
     * Dialog whose inputs are kept only in its arguments bundle, so a recreated instance can
     * rebuild the same content.
     */
    class UrlSettingsDialog : DialogFragment() {

        companion object {
            private const val KEY_DOMAIN = "domain"
            private const val KEY_URL = "url"
            private const val KEY_ACTION = "action"
            private const val KEY_CATEGORIES = "categories"

            /**
             * The action goes in as its string form and is decoded again in onCreateDialog.
             */
            fun instance(domain: String, url: String, action: String, localizedCategories: String?): UrlSettingsDialog {
                return UrlSettingsDialog().apply {
                    arguments = Bundle().apply {
                        putString(KEY_DOMAIN, domain)
                        putString(KEY_URL, url)
                        putString(KEY_ACTION, action)
                        putString(KEY_CATEGORIES, localizedCategories)
                    }
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Domain and URL are asserted non-null, which holds for dialogs built through
            // instance.
            val domain = requireArguments().getString(KEY_DOMAIN)!!
            val url = requireArguments().getString(KEY_URL)!!
            // An action that is absent or decodes to null falls back to ALLOW, so the allow option
            // starts checked.
            val action = requireArguments().getString(KEY_ACTION)?.toContentAction() ?: ContentAction.ALLOW
            return AlertDialog.Builder(requireActivity(), R.style.Dialog_NoTitle)
                .setView(R.layout.dialog_url_settings)
                .setPositiveButton(R.string.apply) { _, _ ->
                    val alwaysAllow = dialog?.findViewById<RadioButton>(R.id.alwaysAllow)!!
                    // Anything but a checked allow option counts as BLOCK, even when neither
                    // option is checked. The presenter is reached through parentFragment, which
                    // must be an AlertsFragment.
                    val chosenAction: ContentAction = if (alwaysAllow.isChecked) ContentAction.ALLOW else ContentAction.BLOCK
                    ((parentFragment as AlertsFragment).presenter as AlertsContract.Presenter)
                        .onUrlSettingsApplyClicked(url, domain, chosenAction)
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .apply {
                    // Views from the layout given to setView are looked up and wired only once the
                    // dialog is shown.
                    setOnShowListener { _ ->
                        val categories = requireArguments().getString(KEY_CATEGORIES)

                        val title = findViewById<TextView>(com.appboy.ui.R.id.title)!!
                        val alwaysAllow = findViewById<RadioButton>(R.id.alwaysAllow)!!
                        val alwaysBlock = findViewById<RadioButton>(R.id.alwaysBlock)!!

                        // A null category label appears as an empty string in the title.
                        title.text = getString(R.string.suspected_domain_format, categories ?: "", domain)
                        // The action sets the initial checks only on first creation, so radio
                        // states restored after recreation are not overwritten.
                        if (savedInstanceState == null) {
                            alwaysAllow.isChecked = action == ContentAction.ALLOW
                            alwaysBlock.isChecked = action == ContentAction.BLOCK
                        }
                        // Keep the two options mutually exclusive
                        alwaysAllow.setOnCheckedChangeListener { _, isChecked -> if (isChecked) alwaysBlock.isChecked = false }
                        alwaysBlock.setOnCheckedChangeListener { _, isChecked -> if (isChecked) alwaysAllow.isChecked = false }
                    }
                }
        }

    }

    @DrawableRes
    override val emptyImage = R.drawable.btn_tab_blocked_content_empty

    @StringRes
    override val emptyText = R.string.no_blocked_sites_yet

    override fun askPresenter() {
        // The presenter is picked by the EXTRA_STRING argument, and requireArguments throws if the
        // fragment has no arguments.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    /**
     * Null until the presenter supplies them. While a map is null, lookups against it yield
     * nothing in localizedCategories.
     */
    private var categories: Map<String, Category>? = null
    private var customCategories: Map<String, CustomCategory>? = null

    override fun setCategories(categories: Map<String, Category>) {
        this.categories = categories
        // Rebinds all rows so their category labels resolve against the new map. The fragment's
        // view must exist when this is called.
        view!!.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
    }

    override fun setCustomCategories(categories: Map<String, CustomCategory>) {
        customCategories = categories
        view!!.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
    }

    override fun displayUrlSettingsDialog(domain: String, url: String, action: ContentAction, localizedCategories: String?) {
        // Showing it through childFragmentManager makes this fragment the dialog's parentFragment,
        // which the apply button depends on.
        UrlSettingsDialog.instance(domain, url, action.string, localizedCategories).show(childFragmentManager, UrlSettingsDialog::class.java.name)
    }

    override fun getAdapter(data: OrderedRealmCollection<AlertEvent>) = AlertEventsAdapter(data)

    protected inner class AlertEventsAdapter(data: OrderedRealmCollection<AlertEvent>) : ListAdapter(data) {

        override val itemLayout = R.layout.item_alert_event

        override fun createViewHolder(view: View) = ViewHolder(view)

        override fun onBindViewHolder(holder: ListAdapter.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            super.onBindViewHolder(holder, position)
            val item = getItem(position)
            val localized = item?.localizedCategories()
            // The format is chosen by whether the event is a block, and it is filled with the
            // localized category list.
            val text = getString(
                if (item!!.isBlockEvent()) R.string.blocked_format else R.string.viewed_format,
                localized
            )
            holder.root.findViewById<TextView>(R.id.title).text = text
            // The link is set only for events that have a URL. Tapping it passes that URL to
            // onUrlClicked.
            item.url?.let {
                holder.root.findViewById<TextView>(R.id.link).text =
                    it.formatURLAsClickable(requireContext(), it, true) {
                        (presenter as AlertsContract.Presenter).onUrlClicked(it)
                    }
            }
            // The subtitle is built by ChildrenController from the event's device id and time.
            holder.root.findViewById<TextView>(R.id.subtitle).text =
                ChildrenController.getFormattedInfoString(null, item.deviceId, item.time)
            holder.root.findViewById<AvatarView>(R.id.icon).setImage(R.drawable.placeholder_blocks)
            holder.root.findViewById<AvatarView>(R.id.icon).setMini(
                if (item.isBlockEvent()) R.drawable.ic_mark_block else R.drawable.ic_mark_warn
            )
        }

        // Each category id is first matched against the standard categories, turning the
        // description into a content type and then into its localized string. Otherwise it falls
        // back to the custom category's description, and ids that match neither are dropped.
        // Results are joined with ", ". For example, ids a and b, where a is a standard category
        // and b exists only as a custom category described as Games, give the localized name of a
        // followed by ", Games". Null ids give the uncategorized string, while an empty list gives
        // an empty string.
        private fun AlertEvent.localizedCategories(): String {
            return categoryIds?.let {
                return it.mapNotNull { categoryId ->
                    categories?.get(categoryId)?.description?.toContentType()?.let { type -> getString(type.resId) }
                        ?: customCategories?.get(categoryId)?.description
                }.joinToString()
            } ?: getString(R.string.uncategorized)
        }

        inner class ViewHolder(root: View) : ListAdapter.ViewHolder(root) {

            init {
                // LinkMovementMethod makes the clickable spans from formatURLAsClickable respond
                // to taps.
                root.findViewById<TextView>(R.id.link).movementMethod = LinkMovementMethod.getInstance()

                root.findViewById<ImageView>(R.id.settingsButton).setOnClickListener {
                    // The position is read at click time. The click does nothing when no item or
                    // no URL is found at that position.
                    getItem(adapterPosition)?.let { e ->
                        e.url?.let {
                            (presenter as AlertsContract.Presenter).onSettingsClicked(
                                url = it,
                                localizedCategories = e.localizedCategories()
                            )
                        }
                    }
                }
            }
        }

    }

}
