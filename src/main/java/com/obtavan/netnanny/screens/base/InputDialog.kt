/*
 * Shows a dialog with a single text field, configured from the arguments Bundle that instance
 * builds. On OK, the text and the payload go into an Intent, which is passed with the request code
 * to onResult of the parent fragment's presenter. This happens only when the parent is a
 * BaseFragment whose presenter is a BasePresenter; otherwise the input is dropped. The field is
 * set up in the show listener, once the layout from setView is in place.
 */
package com.obtavan.netnanny.screens.base

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.escapetech.zift.parent.R

class InputDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.Dialog)
            .setView(R.layout.dialog_input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val text = (dialog?.findViewById<EditText>(R.id.edit)!!).text.toString()
                val requestCode = requireArguments().getInt(KEY_REQUEST_CODE)
                val intent = Intent().apply {
                    putExtra(KEY_TEXT, text)
                    // The payload is returned unchanged, and it is null when instance got none.
                    putExtra(KEY_PAYLOAD, requireArguments().getString(KEY_PAYLOAD))
                }
                (parentFragment as? BaseFragment<*>)?.presenter?.let { presenter ->
                    (presenter as? BasePresenter<*>)?.onResult(requestCode, null, intent)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
            }
            .create()
        // Opens the soft keyboard as soon as the dialog appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.setOnShowListener {
            dialog.findViewById<EditText>(R.id.edit)!!.let {
                // Keeps the positive button disabled while the input is empty
                val watcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = s.isNotEmpty()
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                }
                requireArguments().getString(KEY_TEXT)?.let { text -> it.setText(text) }
                // A value of -1 marks a missing input type and leaves the layout's own type.
                // instance stores this key only when inputType is non-null.
                requireArguments().getInt(KEY_INPUT_TYPE, -1).takeIf { it != -1 }?.let { inputType -> it.inputType = inputType }
                it.requestFocus()
                it.hint = requireArguments().getString(KEY_HINT)
                it.addTextChangedListener(watcher)
                // The watcher is attached after setText, so it is run once by hand for the initial
                // text: prefilled text enables OK, and an empty field leaves it disabled.
                it.editableText.let { text -> watcher.afterTextChanged(text) }
            }
        }
        return dialog
    }

    companion object {

        const val KEY_TEXT = "text"
        const val KEY_PAYLOAD = "payload"
        const val ACTION_INPUT = 10000
        /**
         * Equals 10010.
         */
        const val ACTION_INPUT_OTHER = ACTION_INPUT + 10
        private const val KEY_REQUEST_CODE = "requestCode"
        private const val KEY_INPUT_TYPE = "inputType"
        private const val KEY_HINT = "hint"

        /**
         * A null text, payload or inputType is left out of the Bundle, but hint is always stored,
         * even when null.
         */
        fun instance(requestCode: Int, hint: String?, text: String?, payload: String?, inputType: Int?): InputDialog {
            return InputDialog().also {
                it.arguments = Bundle().apply {
                    putString(KEY_HINT, hint)
                    putInt(KEY_REQUEST_CODE, requestCode)
                    text?.let { putString(KEY_TEXT, text) }
                    payload?.let { putString(KEY_PAYLOAD, payload) }
                    inputType?.let { putInt(KEY_INPUT_TYPE, inputType) }
                }
            }
        }
    }
}
