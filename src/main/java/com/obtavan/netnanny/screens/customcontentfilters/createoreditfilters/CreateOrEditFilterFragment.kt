/*
 * Runs the screen for creating or editing a custom content filter, made up of a name field and a
 * list of keywords where each row has a delete button. Clicks, name edits and word deletions are
 * forwarded to the presenter. The presenter's view-contract calls set what the screen shows and
 * whether it can be used. The enabled flag is shared by setEnabled and the name watcher, so the
 * add button needs both an enabled screen and a non-blank name.
 */
package com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.jakewharton.rxbinding3.widget.textChanges
import kotlinx.android.synthetic.main.fragment_create_or_edit_filter.*
import kotlinx.android.synthetic.main.item_with_delete_button.view.*
import ru.escapetech.zift.parent.R

class CreateOrEditFilterFragment : BaseFragment<CreateOrEditFilterContract.Presenter>(),
    CreateOrEditFilterContract.View {

    override val layoutResource = R.layout.fragment_create_or_edit_filter

    /**
     * Kept so that the name watcher does not re-enable the add button while setEnabled(false) is
     * in force.
     */
    private var enabled = true

    /**
     * Built lazily because it needs the fragment's context, which is only available after the
     * fragment is attached.
     */
    private val divider: DividerItemDecoration by lazy {
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        customActionBar.setOnLeftClicked { presenter?.onBackPressed() }
        customActionBar.setOnRightClicked { presenter?.onDoneClicked() }
        add.setOnClickListener { presenter?.onAddClicked() }
        removeButton.setOnClickListener { presenter?.onRemoveClicked() }
        about.setOnClickListener { presenter?.onAboutClicked() }
    }

    override fun onStart() {
        super.onStart()

        // textChanges emits the current text as soon as it is subscribed, so the button states are
        // correct right after onStart; the presenter receives the trimmed name, so "  news "
        // arrives as "news".
        val disposable =
            filterName.textChanges()
                .doOnNext {
                    // Done depends only on the name not being blank, not on the enabled flag.
                    customActionBar.setRightEnabled(!it.isBlank())
                    add.isEnabled = enabled && !it.isBlank()
                }
                .subscribe {
                    presenter?.onDescriptionChanged(it.toString().trim())
                }
        compositeDisposable.add(disposable)
    }


    override fun askPresenter() {
        // The presenter is given the string and int arguments as a Pair; requireArguments throws
        // if the fragment was created without arguments.
        PresenterInjector.getInstance().injectPresenter(
            this,
            (requireArguments().getString("EXTRA_STRING") to requireArguments().getInt(
                "EXTRA_INT"
            ))
        )
    }

    override fun setEnabled(value: Boolean) {
        this.enabled = value
        customActionBar.isEnabled = value
        filterName.isEnabled = value
        // For example, setEnabled(true) with a blank name still leaves add disabled until text is
        // typed.
        add.isEnabled = value && this.filterName.text.isNotBlank()
        removeButton.isEnabled = value
    }

    override fun showCustomCategory(description: String?, keyWords: List<String>?) {
        filterName.setText(description)
        // A null keyword list is shown as an empty list.
        displayWords(keyWords ?: kotlin.collections.emptyList())
    }

    override fun setRemoveButtonVisible(value: Boolean) {
        removeButton.visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun displayWords(words: List<String>) {
        // The list is set up only on the first call, so the divider is added once; later calls
        // only replace the data.
        if (list.adapter == null) {
            list.run {
                layoutManager = LinearLayoutManager(activity)
                itemAnimator = null
                adapter = WordsAdapter()
                addItemDecoration(divider)

            }
        }

        (list.adapter as WordsAdapter).data = words
    }

    private inner class WordsAdapter : RecyclerView.Adapter<WordsAdapter.ViewHolder>() {
        var data: List<String> = emptyList()
            set(value) {
                // Lists are compared by content, so pushing an equal list skips a full rebind.
                if (value != field) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_with_delete_button, parent, false)
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = data[position]
            holder.root.textView.text = item
        }

        override fun getItemCount(): Int = data.size

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
            init {
                // adapterPosition is read at click time, not bind time, so the word removed is the
                // one the row shows now. It is NO_POSITION (-1) while the list is being re-laid
                // out, so a tap then is ignored.
                root.deleteButton.setOnClickListener { if (adapterPosition >= 0) presenter?.onRemoveWordClicked(data[adapterPosition]) }
            }
        }
    }
}
