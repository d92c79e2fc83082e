/*
 * Lets the user edit a named location on a form whose inputs report to the presenter and whose
 * fields the presenter sets through the View methods below. Name edits are trimmed before the
 * presenter sees them. A nested dialog lets the user pick which family members the location
 * applies to. The dialog gets its members through its arguments bundle, keeps a working list of
 * flags while open, and gives the chosen ids back to the parent fragment's presenter only when the
 * positive button is pressed.
 */
package com.obtavan.netnanny.screens.namedlocationsedit

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.screens.AbstractTextWatcher
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_edit_named_location.*
import ru.escapetech.zift.parent.R

class NamedLocationsEditFragment : BaseFragment<NamedLocationsEditContract.Presenter>(), NamedLocationsEditContract.View {
    override val layoutResource: Int = R.layout.fragment_edit_named_location

    /**
     * Wires every control to the presenter, except the left action-bar button, which goes to
     * mainPresenter for back navigation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        customActionBar.setOnLeftClicked { mainPresenter?.onBackPressed() }
        saveLocation.setOnClickListener {
            name.clearFocus()
            presenter?.onSaveClicked()
        }
        name.addTextChangedListener(object : AbstractTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Trimming means "  Home " reaches the presenter as "Home", and a name of only
                // spaces hides the clear button.
                val trimmed = s.trim().toString()
                presenter?.onNameChanged(trimmed)
                clear.visibility = if (trimmed.isBlank()) View.GONE else View.VISIBLE
            }
        })
        familyRoot.setOnClickListener { presenter?.onFamilyClicked() }
        removeLocation.setOnClickListener { presenter?.onRemoveLocationClicked() }
        clear.setOnClickListener { presenter?.onClearClicked() }
        alertMeOnArrived.setOnCheckedChangeListener { _, isChecked ->
            presenter?.onAlertArrivedChanged(isChecked)
        }
        alertMeOnLeaved.setOnCheckedChangeListener { _, isChecked ->
            presenter?.onAlertLeavedChanged(isChecked)
        }
    }

    /**
     * Hands the injector a Pair built from the string and int arguments; requireArguments throws
     * if the fragment was created without a bundle.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING") to requireArguments().getInt("EXTRA_INT"))
    }

    /**
     * Sets every input control, the save button and the family row to the same enabled state in
     * one call.
     */
    override fun setControlsEnabled(enabled: Boolean) {
        listOf<View>(
                alertMeOnArrived,
                alertMeOnLeaved,
                removeLocation,
                name,
                clear,
                saveLocation,
                familyRoot
        ).forEach { it.isEnabled = enabled }
    }

    override fun setName(name: String?) {
        // Only replaces the text when the trimmed values differ, because setText fires
        // afterTextChanged and so calls onNameChanged again; the guard also leaves the cursor
        // alone while the user is typing.
        if (this.name.text.trim().toString() != name?.trim()) this.name.setText(name)
    }

    override fun setAddress(address: String) {
        addressTextView.text = address
    }

    override fun setAlertArrived(enabled: Boolean) {
        alertMeOnArrived.isChecked = enabled
    }

    override fun setAlertLeaved(enabled: Boolean) {
        alertMeOnLeaved.isChecked = enabled
    }

    override fun setFamily(list: List<String>, whole: Boolean) {
        // With whole false, a list such as ["Ann", "Bob"] is shown as "Ann, Bob"; with whole true
        // the list is ignored.
        familyTextView.text = if (whole) getString(R.string.my_whole_family) else list.joinToString()
    }

    override fun setSaveEnabled(enabled: Boolean) {
        saveLocation.isEnabled = enabled
    }

    override fun setDeleteVisible(value: Boolean) {
        removeLocation.visible(value)
    }

    override fun displayFamilyDialog(family: List<Pair<UserBaseInfo, Boolean>>) {
        // Splits the pairs into three parallel lists, with flags as strings, so the same index
        // identifies one member in each list inside the bundle.
        val dialog = FamilyDialog.create(ArrayList(family.map { it.second.toString() }), ArrayList(family.map { it.first.name }), ArrayList(family.map { it.first.id }))
        dialog.show(childFragmentManager, FamilyDialog::class.java.name)
    }

    /**
     * Checkbox dialog for picking family members; since it is shown with childFragmentManager,
     * parentFragment is the edit fragment that receives the result.
     */
    class FamilyDialog : DialogFragment() {
        companion object {
            private const val KEY_SELECTED = "selected"
            private const val KEY_NAMES = "names"
            private const val KEY_IDS = "ids"
            fun create(selected: ArrayList<String>, names: ArrayList<String>, ids: ArrayList<String>): DialogFragment {
                val dialog = FamilyDialog()
                val bundle = Bundle()
                bundle.putStringArrayList(KEY_SELECTED, selected)
                bundle.putStringArrayList(KEY_NAMES, names)
                bundle.putStringArrayList(KEY_IDS, ids)
                dialog.arguments = bundle
                return dialog
            }
        }

        private var ids: List<String> = emptyList()
        /**
         * Working copy of the per-member flags, indexed like ids and like the first children of
         * root.
         */
        private var selected: MutableList<Boolean> = mutableListOf()

        private lateinit var root: ViewGroup

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Flags come back from the bundle as strings: "true" becomes true and any other text
            // becomes false.
            selected = requireArguments().getStringArrayList(KEY_SELECTED)!!.map { it.toBoolean() }.toMutableList()
            val names = requireArguments().getStringArrayList(KEY_NAMES)!!
            ids = requireArguments().getStringArrayList(KEY_IDS)!!
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_family, null)
            root = view.findViewById(R.id.itemRoot)
            // Rows are added in the order of names, so child i of root belongs to member i, and
            // the whole-family row added afterwards sits at index names.size.
            names.forEachIndexed { i, name ->
                val itemView = requireActivity().layoutInflater.inflate(R.layout.include_family_item, null)
                itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).text = name
                itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).isChecked = selected[i]
                itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).tag = ids[i]
                itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).setOnClickListener {
                    selected[i] = !selected[i]
                    updateSelections()
                }
                root.addView(itemView)
                // Inflating with a null parent leaves no layout params, so the height is set only
                // after addView has supplied them.
                itemView.layoutParams.height = dp(requireContext(), 48f).toInt()
            }

            // Extra item, tagged "F", that switches every family member at once
            val itemView = requireActivity().layoutInflater.inflate(R.layout.include_family_item, null)
            itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).text = getString(R.string.my_whole_family)
            // Starts checked only when every member is selected; with no members, all returns
            // true, so it starts checked.
            itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).isChecked = selected.all { it }
            itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).tag = "F"
            itemView.findViewById<CheckBox>(com.contentwatch.ghoti.cp2.parent.R.id.checkBox).setOnClickListener {
                // The toggle clears everyone when every member is already selected and selects
                // everyone otherwise.
                val current = selected.all { it }
                // For example, flags [true, false] give current false, so both become true and
                // every checkbox is refreshed.
                selected.forEachIndexed { i, _ ->
                    selected[i] = !current
                    updateSelections()
                }
            }
            root.addView(itemView)
            itemView.layoutParams.height = dp(requireContext(), 48f).toInt()

            // The cancel button has no listener, so it only dismisses and the working selection is
            // dropped.
            return AlertDialog.Builder(requireActivity(), R.style.Dialog_NoTitle)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.save, object : DialogInterface.OnClickListener {
                        // Sends the chosen ids to the parent's presenter only on save.
                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                            (parentFragment as NamedLocationsEditFragment).presenter?.onFamilySelected(selectedIds)
                        }
                    }).create()
        }

        /**
         * Pushes the flags back onto the checkboxes, reading each row's checkbox as its first
         * child, then recomputes the whole-family box from the same flags.
         */
        internal fun updateSelections() {
            selected.forEachIndexed { i, b ->
                val viewGroup = (root.getChildAt(i) as ViewGroup)
                val checkBox = viewGroup.getChildAt(0) as CheckBox
                checkBox.isChecked = b
                val cb = root.findViewWithTag<CheckBox>("F")
                cb.isChecked = selected.all { it }
            }
        }

        /**
         * Enables or disables both dialog buttons and any of the listed views found in the dialog,
         * and ties outside-touch cancelling to the same flag; it does nothing until the dialog
         * exists.
         */
        fun setControlsEnabled(enabled: Boolean) {
            dialog?.let {
                val dialog = it as AlertDialog
                val ids = listOf(
                        com.contentwatch.ghoti.cp2.parent.R.id.pickerDay0,
                        com.contentwatch.ghoti.cp2.parent.R.id.pickerDay1,
                        com.contentwatch.ghoti.cp2.parent.R.id.pickerDay2,
                        com.contentwatch.ghoti.cp2.parent.R.id.pickerDay3,
                        com.contentwatch.ghoti.cp2.parent.R.id.pickerDay4,
                        com.contentwatch.ghoti.cp2.parent.R.id.pickerDay5
                )
                // findViewById can return null here, so the safe call below skips any id not
                // present in the dialog.
                val days = ids.map { dialog.findViewById<View>(it) }
                val buttons = listOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
                (days + buttons).forEach {
                    it?.isEnabled = enabled
                }
                dialog.setCanceledOnTouchOutside(enabled)
            }
        }

        /**
         * Keeps the ids whose flag is set, in member order: flags [true, false, true] with ids [a,
         * b, c] give [a, c].
         */
        private val selectedIds: List<String>
            get() = selected.mapIndexedNotNull { i, b -> if (b) ids[i] else null }
    }

    /**
     * Emptying the field runs the text watcher, which sends "" to the presenter and hides the
     * clear button.
     */
    override fun clear() {
        name.setText("")
    }
}
