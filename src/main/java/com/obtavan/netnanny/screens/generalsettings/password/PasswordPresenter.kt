/*
 * Keeps the latest three passwords from the view, validates them on done, and calls the user API
 * to change the password for the current parent. A non-null changeDisposable means a request is in
 * flight, and while it is set updateControlsEnabled disables input and the done button. Both
 * outcomes clear it. Success then shows a toast and goes back, and failure shows the throwable's
 * message.
 */
package com.obtavan.netnanny.screens.generalsettings.password

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.screens.base.BasePresenter

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.escapetech.zift.parent.R

class PasswordPresenter(override val view: PasswordContract.View)
    : BasePresenter<PasswordContract.View>(), PasswordContract.Presenter {

    private var changeDisposable: Disposable? = null
    private var error: String? = null
    private var current: String = ""
    private var new: String = ""
    private var repeat: String = ""

    override fun onPasswordsChanged(current: String, new: String, repeat: String) {
        this.current = current
        this.new = new
        this.repeat = repeat
        resetError()
        updateControlsEnabled()
    }

    override fun onDoneClicked() {
        resetError()

        // Mismatch is checked first, so current "a", new "a" and repeat "b" reports the mismatch
        // rather than equality.
        error = when {
            new != repeat -> getString(R.string.passwords_do_not_match)
            current == new -> getString(R.string.passwords_are_equal)
            else -> null
        }

        // Show the validation error, otherwise send the change request when a parent is known
        error?.also {
            view.displayError(it)
        } ?: ParentController.parentId?.also { parentId ->
            changeDisposable = NetNannyApi.UserApi
                .changePassword(parentId, current, new)
                    .subscribeOn(Schedulers.io())
                        .doOnSuccess { ParentController.updatePassword(new) }
                            .map { Unit }
                                .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ onSuccess() }, this::onError)
            // Runs after the request is assigned, so the controls lock while it is pending; with
            // no parentId nothing is sent and this is not reached.
            updateControlsEnabled()
        }
    }

    private fun onSuccess() {
        changeDisposable = null
        updateControlsEnabled()
        view.displayInfoToast(getString(R.string.password_was_changed_successfully), null)
        mainPresenter?.onBackPressed()
    }

    private fun onError(throwable: Throwable) {
        changeDisposable = null
        updateControlsEnabled()
        error = throwable.message
        view.displayError(error)
    }

    private fun resetError() {
        // Only notifies the view when an error was showing, so typing into a clean form does not
        // redraw it on every keystroke.
        error?.also {
            error = null
            view.displayError(error)
        }
    }

    private fun updateControlsEnabled() {
        // Done needs no pending request and three non-empty fields, so current "x", new "y" and
        // repeat "" keeps done disabled while input stays enabled.
        view.setControlsEnabled(
            input = changeDisposable == null,
            done = changeDisposable == null &&
                current.isNotEmpty() &&
                new.isNotEmpty() &&
                repeat.isNotEmpty())
    }
}
