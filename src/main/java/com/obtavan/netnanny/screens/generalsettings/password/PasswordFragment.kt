/*
 * Binds three password fields, their clear buttons and the action bar to the presenter. Every edit
 * in any field refreshes the clear buttons' visibility and forwards all three texts to the
 * presenter, which answers through setControlsEnabled and displayError. The right action-bar
 * button submits through the presenter, and the left one goes back through mainPresenter.
 */
package com.obtavan.netnanny.screens.generalsettings.password

import android.os.Bundle
import android.text.Editable
import android.view.View

import com.obtavan.netnanny.screens.AbstractTextWatcher
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.hasError
import com.obtavan.netnanny.screens.visible

import kotlinx.android.synthetic.main.fragment_change_password.*

import ru.escapetech.zift.parent.R

class PasswordFragment : BaseFragment<PasswordContract.Presenter>(), PasswordContract.View {
    override val layoutResource: Int = R.layout.fragment_change_password

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        customActionBar.setOnLeftClicked { mainPresenter?.onBackPressed() }
        customActionBar.setOnRightClicked { presenter?.onDoneClicked() }

        // One watcher is shared by all three fields, so each edit re-sends all three current
        // texts, not just the changed one.
        val textWatcher = object : AbstractTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                currentClear.visible(currentPassword.text.isNotEmpty())
                newClear.visible(newPassword.text.isNotEmpty())
                repeatClear.visible(repeatPassword.text.isNotEmpty())

                presenter?.onPasswordsChanged(
                    currentPassword.text.toString(),
                    newPassword.text.toString(),
                    repeatPassword.text.toString())
            }
        }

        // Clearing a field changes its text, so the watcher fires and the presenter receives the
        // empty value.
        currentClear.setOnClickListener { currentPassword.text.clear() }
        newClear.setOnClickListener { newPassword.text.clear() }
        repeatClear.setOnClickListener { repeatPassword.text.clear() }

        listOf(currentPassword, newPassword, repeatPassword).forEach {
            it.addTextChangedListener(textWatcher)
        }
    }

    override fun setControlsEnabled(input: Boolean, done: Boolean) {
        listOf(
            currentPassword, newPassword, repeatPassword,
            currentClear, newClear, repeatClear).forEach {
                // The input flag covers fields and clear buttons together, while done only affects
                // the action bar's right button.
                it.isEnabled = input
            }
        customActionBar.setRightEnabled(done)
    }

    override fun displayError(error: String?) {
        // Here this.error is the layout's error view, not the parameter, and a null error passes
        // false to each field's hasError.
        this.error.text = error
        listOf(currentPassword, newPassword, repeatPassword).forEach {
            it.hasError(error != null)
        }
    }
}
