/*
 * Shows content filter categories as rows in a RecyclerView, each with allow, alert and block
 * choices, and forwards a tapped choice to the presenter with the category id and any existing
 * setting id. The presenter supplies rows through showCategories and the current choices through
 * setSettings, in either order. Settings that arrive before the adapter exists are held in the
 * list's tag and adopted when showCategories creates the adapter. A help link opens a dialog with
 * no title bar.
 */
package com.obtavan.netnanny.screens.contentfilters

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import ru.escapetech.zift.parent.R

class ContentFiltersFragment : BaseFragment<ContentFiltersContract.Presenter>(),
    ContentFiltersContract.View {

    override val layoutResource: Int = R.layout.fragment_content_filters

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back goes to mainPresenter rather than this screen's presenter; a null mainPresenter
        // makes the tap do nothing.
        view.findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked { mainPresenter?.onBackPressed() }
        view.findViewById<TextView>(R.id.howItWorks).setOnClickListener { presenter?.onHowItWorksClicked() }
    }

    override fun askPresenter() {
        // The presenter is chosen using the "EXTRA_STRING" argument; requireArguments throws if
        // the fragment was created without arguments.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun showCategories(categories: List<Pair<Category, Int?>>) {
        // The adapter is built on the first call only; later calls just replace its data.
        if (view!!.findViewById<RecyclerView>(R.id.categoriesList).adapter == null) {
            view!!.findViewById<RecyclerView>(R.id.categoriesList).apply {
                layoutManager = LinearLayoutManager(activity)
                // With no item animator, rebinding after notifyDataSetChanged updates rows without
                // change animations.
                itemAnimator = null
                adapter = CategoriesAdapter().apply {
                    // Settings received before the adapter existed were parked in the list's tag
                    @Suppress("UNCHECKED_CAST")
                    if (tag != null) settings = tag as Map<String, CategorySetting>
                }
            }
        }
        (view!!.findViewById<RecyclerView>(R.id.categoriesList).adapter as CategoriesAdapter).run {
            data = categories
        }
    }

    override fun setSettings(settings: Map<String, CategorySetting>) {
        (view!!.findViewById<RecyclerView>(R.id.categoriesList).adapter as? CategoriesAdapter)?.run {
            this.settings = settings
        } ?: run {
            // The tag is read only when the adapter is created, so once the adapter exists,
            // settings go straight to it instead.
            view!!.findViewById<RecyclerView>(R.id.categoriesList).apply {
                tag = settings
            }
        }
    }

    override fun displayHowItWorksDialog() {
        // Shown through childFragmentManager, so the dialog belongs to this fragment, tagged with
        // its class name.
        HowItWorksDialog().show(childFragmentManager, HowItWorksDialog::class.java.name)
    }

    inner class CategoriesAdapter : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

        /**
         * The setter compares by equality, so passing an equal list skips the full refresh.
         */
        var data: List<Pair<Category, Int?>> = listOf()
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }
        var settings: Map<String, CategorySetting> = mapOf()
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category_setting, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A non-null resource id overrides the category description as the row title.
            val (category, resId) = data[position]
            holder.root.findViewById<TextView>(R.id.titleTextView).text =
                resId?.let { getString(it) } ?: category.description
            // Categories without a setting fall back to ALLOW; e.g. if settings has no key for id
            // "x", that row shows allow selected and alert and block unselected.
            val action = settings[category.id]?.action?.toContentAction() ?: ContentAction.ALLOW
            holder.root.findViewById<TextView>(R.id.allow).isSelected = action == ContentAction.ALLOW
            holder.root.findViewById<TextView>(R.id.alert).isSelected = action == ContentAction.ALERT
            holder.root.findViewById<TextView>(R.id.block).isSelected = action == ContentAction.BLOCK
        }

        override fun getItemCount(): Int = data.size

        inner class ViewHolder(val root: android.view.View) :
            RecyclerView.ViewHolder(root) {
            init {
                // Every row hides its inactive view when created.
                root.findViewById<TextView>(R.id.inactive).visible(false)
                root.findViewById<TextView>(R.id.allow).setOnClickListener {
                    // adapterPosition can be NO_POSITION (-1) while the row is being removed or
                    // laid out; the range check drops such taps, e.g. position -1 with 5 items is
                    // ignored.
                    val count = itemCount
                    val position = adapterPosition
                    if (position in 0 until count) {
                        val (category, _) = data[position]
                        // Sends the id of the category's existing setting, or null if settings has
                        // no entry for it.
                        presenter?.onSettingActionChanged(
                            category.id, settings[category.id]?.id, ContentAction.ALLOW)
                    }
                }
                root.findViewById<TextView>(R.id.alert).setOnClickListener {
                    val count = itemCount
                    val position = adapterPosition
                    if (position in 0 until count) {
                        val (category, _) = data[position]
                        presenter?.onSettingActionChanged(
                            category.id, settings[category.id]?.id, ContentAction.ALERT)
                    }
                }
                // Same position guard as the allow handler, reporting BLOCK.
                root.findViewById<TextView>(R.id.block).setOnClickListener {
                    val count = itemCount
                    val position = adapterPosition
                    if (position in 0 until count) {
                        val (category, _) = data[position]
                        presenter?.onSettingActionChanged(
                            category.id, settings[category.id]?.id, ContentAction.BLOCK)
                    }
                }
            }
        }
    }

    class HowItWorksDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The Dialog_NoTitle style is combined with FEATURE_NO_TITLE; the feature request
            // comes before setContentView, which Android requires.
            return AppCompatDialog(activity, R.style.Dialog_NoTitle).apply {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(R.layout.dialog_content_filter_how)
                window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Dismissing through the DialogFragment removes it from the fragment manager as
                // well as closing the dialog.
                findViewById<android.view.View>(R.id.close)!!.setOnClickListener { this@HowItWorksDialog.dismiss() }
                // These ids come from another package's R class; the safe calls skip any view the
                // layout lacks, and both are marked selected so the help dialog shows those
                // choices highlighted.
                findViewById<android.view.View>(com.contentwatch.ghoti.cp2.parent.R.id.alert)?.isSelected = true
                findViewById<android.view.View>(com.contentwatch.ghoti.cp2.parent.R.id.block)?.isSelected = true
            }
        }
    }
}
