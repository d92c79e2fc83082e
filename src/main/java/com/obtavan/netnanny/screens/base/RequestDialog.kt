/*
 * Shows an AlertDialog built from DialogData and reports the chosen action to the presenter of the
 * parent fragment. instance packs the data into the fragment arguments, storing each action under
 * indexed keys. onCreateDialog reads those keys back to build up to three buttons. Every button
 * click, and a cancel when a second action exists, ends in action, which calls onResult with the
 * action code and the payload.
 */
package com.obtavan.netnanny.screens.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.obtavan.netnanny.screens.parseHtml
import ru.escapetech.zift.parent.R

class RequestDialog : DialogFragment() {
    /**
     * Set in onCreateDialog only when a second action exists; onCancel then repeats that action,
     * so dismissing the dialog behaves like the negative button. While it stays null, cancelling
     * reports nothing.
     */
    private var cancelAction: Int? = null
    private var payload: String? = null

    companion object {
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_THEME = "theme"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_ACTION_TITLE = "actionTitle"
        private const val KEY_ACTION = "action"

        fun instance(dialogData: DialogData) = RequestDialog().apply {
            arguments = bundleOf(
                KEY_TITLE to dialogData.title,
                KEY_MESSAGE to dialogData.message,
                KEY_PAYLOAD to dialogData.payload
            ).apply {
                dialogData.themeRes?.let { putInt(KEY_THEME, it) }
                // Keys get the list position appended, so two actions become actionTitle0/action0
                // and actionTitle1/action1. Actions past index 2 are stored, but onCreateDialog
                // never reads them.
                dialogData.actions
                    .forEachIndexed { index, action ->
                        putString("$KEY_ACTION_TITLE$index", action.text)
                        putInt("$KEY_ACTION$index", action.action)
                    }
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        cancelAction?.let { action(it, payload) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val payload = requireArguments().getString(KEY_PAYLOAD)
        // Falls back to R.style.Dialog when instance stored no theme because themeRes was null.
        val theme = requireArguments().getInt(KEY_THEME, R.style.Dialog)
        val builder = AlertDialog.Builder(requireActivity(), theme)
            .setTitle(requireArguments().getString(KEY_TITLE))
            .setMessage(requireArguments().getString(KEY_MESSAGE)?.parseHtml())
            .setPositiveButton(requireArguments().getString("${KEY_ACTION_TITLE}${0}")) { _, _ ->
                action(requireArguments().getInt("${KEY_ACTION}${0}"), payload)
            }

        // The second action becomes the negative button. Whether its title is present decides
        // whether that button and the cancel action exist at all.
        requireArguments().getString("${KEY_ACTION_TITLE}${1}")?.also { title ->
            cancelAction = requireArguments().getInt("${KEY_ACTION}${1}")
            this.payload = payload
            builder.setNegativeButton(title) { _, _ ->
                action(requireArguments().getInt("${KEY_ACTION}${1}"), payload)
            }
        }

        requireArguments().getString("${KEY_ACTION_TITLE}${2}")?.also { title ->
            builder.setNeutralButton(title) { _, _ ->
                action(requireArguments().getInt("${KEY_ACTION}${2}"), payload)
            }
        }

        return builder.create()
    }

    /**
     * A result only reaches a presenter when the parent fragment is a BaseFragment whose presenter
     * is a BasePresenter; otherwise the click has no effect.
     */
    private fun action(action: Int, payload: String?) {
        (parentFragment as? BaseFragment<*>)?.presenter?.let { presenter ->
            @Suppress("UNCHECKED_CAST")
            (presenter as? BasePresenter<BaseContract.View>)?.onResult(action, payload)
        }
    }
}
