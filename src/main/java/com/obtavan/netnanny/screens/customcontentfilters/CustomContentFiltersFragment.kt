/*
 * Shows custom content categories in a RecyclerView and lets the user set each one to inactive,
 * alert or block. The presenter feeds categories through showCategories and settings through
 * setSettings, and the two may arrive in either order. Settings that arrive before the adapter
 * exists are parked in the list's tag, then applied when showCategories creates the adapter. Each
 * row underlines the category description and marks the stored action as a selected button. Taps
 * go back to the presenter with the category id and the existing setting id.
 */
package com.obtavan.netnanny.screens.customcontentfilters

import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import kotlinx.android.synthetic.main.fragment_custom_content_filters.*
import kotlinx.android.synthetic.main.item_category_setting.view.*
import ru.escapetech.zift.parent.R
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

class CustomContentFiltersFragment : BaseFragment<CustomContentFiltersContract.Presenter>(),
    CustomContentFiltersContract.View {

    override val layoutResource = R.layout.fragment_custom_content_filters

    /**
     * The presenter is injected with the string argument stored under EXTRA_STRING;
     * requireArguments throws if the fragment has no arguments.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance()
            .injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        customActionBar.setOnLeftClicked { mainPresenter?.onBackPressed() }

        // Passing null instead of a category id is how this button differs from tapping an
        // existing row's title.
        addNewFilters.setOnClickListener {
            presenter?.onAddOrEditContentFilterClicked(null)
        }
    }

    override fun showCategories(categories: List<CustomCategory>) {
        // The adapter is built lazily on the first category push, and item animations are turned
        // off so full refreshes don't animate.
        if (categoriesList.adapter == null) {
            categoriesList.layoutManager = LinearLayoutManager(activity)
            categoriesList.itemAnimator = null
            categoriesList.adapter = CategoriesAdapter()
            // Settings stored in the tag by an earlier setSettings call are applied here; the tag
            // itself is left in place.
            if (categoriesList.tag != null) {
                (categoriesList.adapter as CategoriesAdapter).settings =
                    categoriesList.tag as Map<String, CategorySetting>
            }
        }

        (categoriesList.adapter as CategoriesAdapter).data = categories
    }

    override fun setSettings(settings: Map<String, CategorySetting>) {
        val adapter = categoriesList.adapter as? CategoriesAdapter
        if (adapter != null) {
            adapter.settings = settings
        } else {
            // No adapter yet: keep the settings in the tag until showCategories creates it
            categoriesList.tag = settings
        }
    }

    private inner class CategoriesAdapter : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {
        /**
         * Both setters compare against the old value and refresh the whole list only on a real
         * change, so pushing an equal list or map again does nothing.
         */
        var data: List<CustomCategory> = emptyList()
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        var settings: Map<String, CategorySetting> = emptyMap()
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = data[position]
            val spannable = SpannableString(data.description)
            spannable.setSpan(UnderlineSpan(), 0, data.description.length, 0)
            holder.root.titleTextView.text = spannable
            // If any step of the lookup yields null, the row shows INACTIVE. For example, a
            // settings map without this category id selects only the inactive button.
            val action = settings[data.id]?.action?.toContentAction() ?: ContentAction.INACTIVE
            holder.root.inactive.isSelected = action == ContentAction.INACTIVE
            holder.root.alert.isSelected = action == ContentAction.ALERT
            holder.root.block.isSelected = action == ContentAction.BLOCK
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_category_setting, parent, false)
            )

        override fun getItemCount(): Int = data.size

        inner class ViewHolder(val root: android.view.View) :
            RecyclerView.ViewHolder(root) {
            init {
                // The allow button is hidden, leaving three choices per row.
                root.allow.visible(false)
                // Tapping the title asks the presenter to edit this category by its id.
                root.titleTextView.setOnClickListener {
                    // adapterPosition is -1 while the row is detached or waiting for layout, and
                    // the upper bound guards against a list that has shrunk; taps in those states
                    // are ignored.
                    if (adapterPosition >= 0 && itemCount > adapterPosition) {
                        val touchedChildData = data[adapterPosition]
                        presenter?.onAddOrEditContentFilterClicked(touchedChildData.id)
                    }
                }
                root.inactive.setOnClickListener {
                    if (adapterPosition >= 0 && itemCount > adapterPosition) {
                        val touchedChildData = data[adapterPosition]
                        // Sends the category id, its current setting id (null if none) and the
                        // chosen action; the alert and block listeners differ only in the action.
                        presenter?.onSettingActionChanged(
                            touchedChildData.id,
                            settings[touchedChildData.id]?.id,
                            ContentAction.INACTIVE
                        )
                    }
                }
                root.alert.setOnClickListener {
                    if (adapterPosition >= 0 && itemCount > adapterPosition) {
                        val touchedChildData = data[adapterPosition]
                        presenter?.onSettingActionChanged(
                            touchedChildData.id,
                            settings[touchedChildData.id]?.id,
                            ContentAction.ALERT
                        )
                    }
                }
                root.block.setOnClickListener {
                    if (adapterPosition >= 0 && itemCount > adapterPosition) {
                        val touchedChildData = data[adapterPosition]
                        presenter?.onSettingActionChanged(
                            touchedChildData.id,
                            settings[touchedChildData.id]?.id,
                            ContentAction.BLOCK
                        )
                    }
                }
            }
        }
    }
}
