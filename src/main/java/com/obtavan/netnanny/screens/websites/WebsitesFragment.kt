/*
 * Shows two lists of website settings, allowed and blocked, and passes every user action on them
 * to the presenter. The presenter pushes data in through showAllowed and showBlocked; on its first
 * call each one sets up its RecyclerView, and every call hands the list to a SitesAdapter. Taps on
 * a row, its delete button or its domain link go back to the presenter with the matching
 * WebsiteSetting or domain. When the presenter reports that a domain is already in one list,
 * displaySameURLDialog builds a sheet offering to move or keep it and gives it to mainPresenter to
 * show.
 */
package com.obtavan.netnanny.screens.websites

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.WebsiteSetting
import com.obtavan.netnanny.screens.CustomClickSpan
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import com.obtavan.netnanny.screens.formatURLAsClickable
import com.obtavan.netnanny.screens.replaceSpans
import kotlinx.android.synthetic.main.fragment_websites_settings.*
import kotlinx.android.synthetic.main.item_with_delete_button.view.*
import kotlinx.android.synthetic.main.sheet_same_url.view.*
import ru.escapetech.zift.parent.R

class WebsitesFragment : BaseFragment<WebsitesContract.Presenter>(), WebsitesContract.View {

    override val layoutResource: Int = R.layout.fragment_websites_settings

    /**
     * One decoration instance is built on first use and added to both lists; requireContext means
     * that first access must happen while the fragment is attached.
     */
    private val divider by lazy {
        DividerItemDecoration(context, LinearLayoutManager.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        customActionBar.setOnLeftClicked { mainPresenter?.onBackPressed() }

        // Every span in the description opens the category settings
        description.text = description.text.replaceSpans { _, _ ->
            CustomClickSpan(presenter!!::onCategorySettingsClicked)
        }
        description.movementMethod = LinkMovementMethod.getInstance()

        addBlockButton.setOnClickListener { presenter?.onAddToBlockClicked() }
        addAllowButton.setOnClickListener { presenter?.onAddToAllowClicked() }
    }

    override fun askPresenter() {
        // requireArguments throws if the fragment was created without arguments.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun showAllowed(value: List<WebsiteSetting>) {
        // Setup runs only while the adapter is still null, so the divider is added once per list;
        // later calls only replace the data.
        if (allowList.adapter == null) {
            allowList.layoutManager = LinearLayoutManager(activity)
            allowList.itemAnimator = null
            allowList.adapter = SitesAdapter()
            allowList.addItemDecoration(divider)
        }

        (allowList.adapter as SitesAdapter).data = value
    }

    override fun showBlocked(value: List<WebsiteSetting>) {
        if (blockList.adapter == null) {
            blockList.layoutManager = LinearLayoutManager(activity)
            blockList.itemAnimator = null
            blockList.adapter = SitesAdapter()
            blockList.addItemDecoration(divider)
        }

        (blockList.adapter as SitesAdapter).data = value
    }

    inner class SitesAdapter : RecyclerView.Adapter<SitesAdapter.ViewHolder>() {

        var data: List<WebsiteSetting> = listOf()
            set(value) {
                // Lists equal element by element skip the rebind, and any difference redraws every
                // row through notifyDataSetChanged.
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.item_with_delete_button, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val setting = data[position]
            // The domain is passed both as the text and as the link argument, and the link's
            // callback forwards its value to onUrlClicked.
            holder.root.textView.text = formatURLAsClickable(setting.topLevelDomain, requireContext(), setting.topLevelDomain, false) {
                presenter?.onUrlClicked(it)
            }
        }

        override fun getItemCount(): Int = data.size

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {

            init {
                // Without LinkMovementMethod the link spans in the row text would not receive
                // taps.
                root.textView.movementMethod = LinkMovementMethod.getInstance()
                // Fires only after binding, so adapterPosition points into the current data; both
                // lists swap data with notifyDataSetChanged, which can leave a stale holder
                // reporting NO_POSITION (-1), and such taps are ignored.
                root.root.setOnClickListener { adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { presenter?.onSettingClicked(data[it]) } }
                root.deleteButton.setOnClickListener { adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { presenter?.onSettingDeleteClicked(data[it]) } }
            }
        }
    }

    override fun displaySameURLDialog(domain: String, settingsId: String, allowed: Boolean) {
        // The sheet is inflated with no parent, so its root layout params are not applied here.
        val sheetView = LayoutInflater.from(requireActivity()).inflate(R.layout.sheet_same_url, null, false)

        // For example, with allowed true the text is the clickable domain, a space, then the
        // is_already_added_allowed_list string.
        val text = SpannableStringBuilder().apply {
            append(formatURLAsClickable(domain, requireContext(), domain, false) {
                presenter?.onUrlClicked(it)
            })
            append(" ")
            append(if (allowed) getString(R.string.is_already_added_allowed_list) else getString(R.string.is_already_added_blocked_list))
        }

        sheetView.text.text = text
        sheetView.text.movementMethod = LinkMovementMethod.getInstance()

        // The labels follow the list the domain is in now: allowed true offers move to block and
        // keep in allowed, and false offers the reverse.
        sheetView.ok.text = if (allowed) getString(R.string.move_to_block_list) else getString(R.string.move_to_allowed_list)
        sheetView.cancel.text = if (allowed) getString(R.string.keep_in_allowed_list) else getString(R.string.keep_in_block_list)

        // allowed goes to onMoveClicked unchanged, so the presenter learns which list the domain
        // is in now; neither button dismisses the sheet in this code.
        sheetView.ok.setOnClickListener { presenter?.onMoveClicked(domain, settingsId, allowed) }
        sheetView.cancel.setOnClickListener { presenter?.onKeepClicked() }

        // If mainPresenter is null, no dialog is shown.
        mainPresenter?.doCustomDialog(sheetView)
    }
}
