/*
 * Defines both sides of the sign-in and sign-up screen. The presenter receives every tap and text
 * edit from the view. The view offers only setters, which the presenter calls to switch tabs, show
 * passwords, enable controls and show the version, the country and errors.
 */
package com.obtavan.netnanny.screens.signin

import com.obtavan.netnanny.screens.base.BaseContract

interface SignInContract {
    interface Presenter : BaseContract.Presenter<View> {
        fun onSignInTabClicked()
        fun onSignUpTabClicked()
        fun onPasswordVisibilityClicked()
        /**
         * Called on every edit of either field with the fields' current text, while the click
         * callbacks below get String copies.
         */
        fun onSignInChanged(email: CharSequence, password: CharSequence)
        fun onSignUpChanged(email: CharSequence, password: CharSequence)
        fun onSignUpClicked(email: String, password: String)
        fun onSignInClicked(email: String, password: String)
        fun onCountryClicked()
        fun onForgotPasswordClicked()
        fun onTermsOfServiceClicked()
        fun onPrivacyPolicyClicked()
        fun onAcceptTermsOfUseChanged(checked: Boolean)
    }

    interface View : BaseContract.View {
        fun setMode(signInTab: Boolean)
        fun setPasswordInputVisible(visible: Boolean)
        fun setAcceptTermsOfUseChecked(checked: Boolean)
        fun setControlsEnabled(enabled: Boolean)
        fun setSignInButtonEnabled(enabled: Boolean)
        fun setSignUpButtonEnabled(enabled: Boolean)
        fun setVersionAndBuild(version: String, build: String)
        fun setCountry(country: String)
        fun displayError(error: String?)
    }
}
