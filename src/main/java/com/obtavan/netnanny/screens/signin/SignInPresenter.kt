/*
 * Drives the sign-in and sign-up screen by turning text edits, the terms checkbox and tab clicks
 * into view state, and by starting sign-in or account creation through ParentController. Results
 * arrive later as SignProcessError or SignSuccess events in onEvents. Button availability is
 * recomputed from three cached flags plus the controller's in-progress state. Tab choice and
 * password visibility are written out in onSaveState and read back in onRestoreState. Links and
 * country selection go to mainPresenter, and analytics events go to DataCollectionController.
 */
package com.obtavan.netnanny.screens.signin

import com.obtavan.netnanny.api.model.Country
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.CountryController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.SignProcessError
import com.obtavan.netnanny.events.SignSuccess
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.main.MainContract
import com.obtavan.netnanny.system.ModelState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class SignInPresenter(override val view: SignInContract.View) : BasePresenter<SignInContract.View>(),
        SignInContract.Presenter {

    companion object {

        /**
         * The class-name prefix keeps these keys apart from any other entry in the same ModelState
         * that uses a similar suffix.
         */
        private const val STATE_SIGN_IN_TAB: String = "SignInPresenter:SIGN_IN_TAB"
        private const val STATE_PASSWORD_VISIBLE: String = "SignInPresenter:PASSWORD_VISIBLE"

    }

    /**
     * Each handled event is removed through GlobalStates.removeEvent. Every event in the set,
     * handled or not, is still passed on to the base class afterwards.
     */
    override fun onEvents(events: Set<Event>) {

        events.forEach {

            when (it) {

                is SignProcessError -> {
                    error = it.message
                    view.displayError(error)
                    // Enablement is read again from the controller, so the buttons come back once
                    // it no longer reports a sign process.
                    updateControlsEnabled()
                    GlobalStates.removeEvent(it)
                }

                is SignSuccess -> {
                    error = null
                    view.displayError(error)
                    // The safe call makes success a no-op here when no main presenter is attached,
                    // apart from clearing the error.
                    mainPresenter?.doSignInSuccess()
                    GlobalStates.removeEvent(it)
                }

                else -> {
                    // Nothing to do
                }
            }
        }
        super.onEvents(events)
    }

    /**
     * The controller is queried on every read; this value is never cached.
     */
    private val isInSignProcess get() = ParentController.isInSignProcess()

    /**
     * Sign-up is the only button that also needs the terms box. For example, with both fields
     * filled and terms unchecked, sign-in is enabled and sign-up is disabled.
     */
    private fun updateControlsEnabled() {
        view.setControlsEnabled(!isInSignProcess)
        view.setSignInButtonEnabled(!isInSignProcess && lastValidSignIn)
        view.setSignUpButtonEnabled(!isInSignProcess && lastValidSignUp && acceptTermsOfUse)
    }

    private var signInTab: Boolean = false

    private var passwordVisible: Boolean = false

    /**
     * These flags keep the result of the last edit, so updateControlsEnabled can run from event
     * handling without the field contents.
     */
    private var lastValidSignIn: Boolean = false
    private var lastValidSignUp: Boolean = false
    private var acceptTermsOfUse: Boolean = false

    private var email: String? = null
    private var password: String? = null

    private var error: String? = null

    override fun onSignInChanged(email: CharSequence, password: CharSequence) {
        // A field is valid when it is non-empty; whitespace counts. Any edit also clears the shown
        // error.
        lastValidSignIn = email.isNotEmpty() && password.isNotEmpty()
        updateControlsEnabled()
        error = null
        view.displayError(error)
    }

    override fun onSignUpChanged(email: CharSequence, password: CharSequence) {
        lastValidSignUp = email.isNotEmpty() && password.isNotEmpty()
        updateControlsEnabled()
        error = null
        view.displayError(error)
    }

    override fun onPasswordVisibilityClicked() {
        passwordVisible = !passwordVisible
        view.setPasswordInputVisible(passwordVisible)
    }

    override fun onAcceptTermsOfUseChanged(checked: Boolean) {
        acceptTermsOfUse = checked
        view.setAcceptTermsOfUseChecked(checked)
        updateControlsEnabled()
    }

    override fun onForgotPasswordClicked() {
        mainPresenter?.doUrlClicked("https://shop.vendor.example/password-help/")
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SIGN_IN_FORGOT)
    }

    override fun onTermsOfServiceClicked() {
        mainPresenter?.doUrlClicked("https://corp.vendor.example/legal/terms-conditions/")
    }

    override fun onPrivacyPolicyClicked() {
        mainPresenter?.doUrlClicked("https://corp.vendor.example/legal/privacy-policy/")
    }

    override fun onCountryClicked() {
        mainPresenter?.doCountries()
    }

    override fun onSignInClicked(email: String, password: String) {

        // This guard ignores repeat taps while a sign-in or sign-up is already running.
        if (isInSignProcess)
            return

        this.email = email
        this.password = password

        updateControlsEnabled()

        error = null
        view.displayError(error)

        ParentController.signInAccount(email, password)

        // Running this again after the controller call picks up the in-process state, if the call
        // started one, and disables the controls.
        updateControlsEnabled()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SIGN_IN_LOGIN)
    }

    override fun onSignUpClicked(email: String, password: String) {
        if (isInSignProcess)
            return

        this.email = email
        this.password = password

        error = null
        view.displayError(error)

        ParentController.createAccount(email, password)

        updateControlsEnabled()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SIGN_UP_GET_STARTED)
    }

    override fun onSignInTabClicked() {
        signInTab = true
        view.setMode(signInTab)
        error = null
        view.displayError(error)
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SIGN_IN)
    }

    override fun onSignUpTabClicked() {
        signInTab = false
        view.setMode(signInTab)
        error = null
        view.displayError(error)
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SIGN_UP)
    }

    override fun onStart() {
        super.onStart()

        view.setVersionAndBuild("10.6.6", 10660.toString())

        // The subscription is kept in compositeDisposable. A country with no name shows as an
        // empty string.
        CountryController.getCurrentCountry().observeOn(AndroidSchedulers.mainThread())?.
                subscribe(object : Consumer<Country> {
                    override fun accept(country: Country) {
                        view.setCountry(country.name ?: "")
                    }
                })?.let {
                    compositeDisposable.add(it)
                }

        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SIGN_UP)
    }

    override fun onRestoreState(state: ModelState.Reader) {
        // A missing key falls back to false, which means the sign-up tab with the password hidden.
        // The validity and terms flags are not saved, so the buttons use their current in-memory
        // values.
        signInTab = state.getBoolean(STATE_SIGN_IN_TAB) ?: false
        passwordVisible = state.getBoolean(STATE_PASSWORD_VISIBLE) ?: false

        view.setMode(signInTab)
        view.setPasswordInputVisible(passwordVisible)

        updateControlsEnabled()
    }

    override fun onSaveState(state: ModelState.Writer) {
        state.set(STATE_SIGN_IN_TAB, signInTab)
        state.set(STATE_PASSWORD_VISIBLE, passwordVisible)
    }

}
