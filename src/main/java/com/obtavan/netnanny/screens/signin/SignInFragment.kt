/*
 * Binds the sign-in/sign-up layout to a presenter: every listener set in onViewCreated forwards
 * the user action to the presenter, and the presenter answers through the View setters below, so
 * the fragment holds no screen state of its own. Both tabs live in one layout, with two blocks
 * toggled by setMode, and shared setters such as password visibility and error display act on the
 * fields of both blocks at once. Each widget is looked up by id every time it is needed, so these
 * calls need the fragment's view to exist.
 */
package com.obtavan.netnanny.screens.signin

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatCheckBox
import com.obtavan.netnanny.screens.AbstractTextWatcher
import com.obtavan.netnanny.screens.CustomClickSpan
import com.obtavan.netnanny.screens.FONT_NORMAL
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.hasError
import com.obtavan.netnanny.screens.replaceSpans
import com.obtavan.netnanny.screens.visible
import com.google.android.material.card.MaterialCardView
import ru.escapetech.zift.parent.R

class SignInFragment :
    BaseFragment<SignInContract.Presenter>(),
    SignInContract.View {

    override val layoutResource = R.layout.fragment_sign_in
    override val lightStatusBar = false

    /**
     * Looks the widget up on each call instead of caching it; requireView throws if the fragment
     * has no view, so setters must only run while the view exists.
     */
    private fun <T : android.view.View> view(@IdRes id: Int): T = requireView().findViewById(id)

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view<Button>(R.id.signIn).setOnClickListener {
            // The field contents are read at click time and passed as Strings, so the presenter
            // gets both values together.
            presenter?.onSignInClicked(
                view<EditText>(R.id.signInEmail).text.toString(),
                view<EditText>(R.id.signInPassword).text.toString()
            )
        }

        view<Button>(R.id.signUp).setOnClickListener {
            presenter?.onSignUpClicked(
                view<EditText>(R.id.signUpEmail).text.toString(),
                view<EditText>(R.id.signUpPassword).text.toString()
            )
        }

        view<ImageView>(R.id.signInPasswordVisibility).setOnClickListener { presenter?.onPasswordVisibilityClicked() }
        view<ImageView>(R.id.signUpPasswordVisibility).setOnClickListener { presenter?.onPasswordVisibilityClicked() }
        view<TextView>(R.id.signInTab).setOnClickListener { presenter?.onSignInTabClicked() }
        view<TextView>(R.id.signUpTab).setOnClickListener { presenter?.onSignUpTabClicked() }

        // One watcher is shared by both sign-in fields, so an edit to either one reports the email
        // and password pair.
        val signInWatcher = object : AbstractTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                presenter?.onSignInChanged(
                    view<EditText>(R.id.signInEmail).text,
                    view<EditText>(R.id.signInPassword).text
                )
            }
        }
        view<EditText>(R.id.signInEmail).addTextChangedListener(signInWatcher)
        view<EditText>(R.id.signInPassword).addTextChangedListener(signInWatcher)

        val signUpWatcher = object : AbstractTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                presenter?.onSignUpChanged(
                    view<EditText>(R.id.signUpEmail).text,
                    view<EditText>(R.id.signUpPassword).text
                )
            }
        }
        view<EditText>(R.id.signUpEmail).addTextChangedListener(signUpWatcher)
        view<EditText>(R.id.signUpPassword).addTextChangedListener(signUpWatcher)

        view<LinearLayout>(R.id.signUpCountryRoot).setOnClickListener {
            presenter?.onCountryClicked()
        }

        view<TextView>(R.id.forgotPassword).setOnClickListener {
            presenter?.onForgotPasswordClicked()
        }

        view<TextView>(R.id.termsOfService).setOnClickListener {
            presenter?.onTermsOfServiceClicked()
        }
        view<TextView>(R.id.privacyPolicy).setOnClickListener {
            presenter?.onPrivacyPolicyClicked()
        }

        // Styled parts of the acceptance text become links to the terms of service
        val acceptTermsOfUseText = view<TextView>(R.id.acceptTermsOfUseText)
        // Each StyleSpan in the text becomes a clickable span that opens the terms of service.
        // Every other span is mapped to null.
        acceptTermsOfUseText.text = acceptTermsOfUseText.text.replaceSpans { _, span ->
            when (span) {
                is StyleSpan -> CustomClickSpan {
                    presenter?.onTermsOfServiceClicked()
                }
                else -> null
            }
        }
        // Without LinkMovementMethod the TextView would not route taps to the clickable spans set
        // just above.
        acceptTermsOfUseText.movementMethod = LinkMovementMethod.getInstance()

        view<AppCompatCheckBox>(R.id.acceptTermsOfUse).setOnCheckedChangeListener { _, isChecked ->
            presenter?.onAcceptTermsOfUseChanged(isChecked)
        }
    }

    /**
     * Exactly one block is shown: true shows sign-in and hides sign-up, false does the reverse,
     * and focus moves to the block that is shown.
     */
    override fun setMode(signInTab: Boolean) {
        view<LinearLayout>(R.id.signInBlock).visible(signInTab)
        view<LinearLayout>(R.id.signUpBlock).visible(signInTab.not())
        view<LinearLayout>(if (signInTab) R.id.signInBlock else R.id.signUpBlock).requestFocus()
    }

    private fun setPasswordInputVisible(
        editText: EditText,
        imageView: ImageView,
        visible: Boolean
    ) {
        editText.apply {
            // The selection is saved before the transformation and input type change and is
            // restored afterwards, so the cursor stays where it was when the eye icon is toggled.
            val start = selectionStart
            val end = selectionEnd

            if (visible) {
                transformationMethod = null
                inputType = InputType.TYPE_CLASS_TEXT
                imageView.setImageResource(R.drawable.ic_showed_passcode)
            } else {
                transformationMethod = PasswordTransformationMethod.getInstance()
                // The password variation is combined with TYPE_CLASS_TEXT, while the visible state
                // uses plain text class alone.
                inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                imageView.setImageResource(R.drawable.ic_hidden_passcode)
            }

            // The typeface is set again after the input type change, so both states use the same
            // font.
            typeface = FONT_NORMAL
            setSelection(start, end)
        }
    }

    /**
     * The flag applies to both password fields and icons together, so the two tabs always agree on
     * visibility.
     */
    override fun setPasswordInputVisible(visible: Boolean) {
        setPasswordInputVisible(
            view<EditText>(R.id.signInPassword),
            view<ImageView>(R.id.signInPasswordVisibility),
            visible
        )
        setPasswordInputVisible(
            view<EditText>(R.id.signUpPassword),
            view<ImageView>(R.id.signUpPasswordVisibility),
            visible
        )
    }

    override fun setAcceptTermsOfUseChecked(checked: Boolean) {
        view<AppCompatCheckBox>(R.id.acceptTermsOfUse).isChecked = checked
    }

    override fun setControlsEnabled(enabled: Boolean) {
        // Covers the four text fields, the terms checkbox and the two tabs; the sign-in and
        // sign-up buttons have their own setters below.
        listOf<TextView>(
            view<EditText>(R.id.signInEmail),
            view<EditText>(R.id.signInPassword),
            view<EditText>(R.id.signUpEmail),
            view<EditText>(R.id.signUpPassword),
            view<AppCompatCheckBox>(R.id.acceptTermsOfUse),
            view<TextView>(R.id.signInTab),
            view<TextView>(R.id.signUpTab)
        ).forEach { view ->
            view.isEnabled = enabled
        }
    }

    override fun setSignInButtonEnabled(enabled: Boolean) {
        view<Button>(R.id.signIn).isEnabled = enabled
    }

    override fun setSignUpButtonEnabled(enabled: Boolean) {
        view<Button>(R.id.signUp).isEnabled = enabled
    }

    override fun setVersionAndBuild(version: String, build: String) {
        // A version v and build b are shown as "v (b)".
        view<TextView>(R.id.version).text = "$version ($build)"
    }

    override fun setCountry(country: String) {
        view<TextView>(R.id.signUpCountry).text = country
    }

    /**
     * A null error hides the card and clears the error state on all four fields, while any
     * non-null text shows it and marks all four, whichever tab is active.
     */
    override fun displayError(error: String?) {
        view<MaterialCardView>(R.id.errorRoot).visible(error != null)

        listOf<EditText>(
            view<EditText>(R.id.signInEmail),
            view<EditText>(R.id.signInPassword),
            view<EditText>(R.id.signUpEmail),
            view<EditText>(R.id.signUpPassword)
        ).forEach { editText ->
            editText.hasError(error != null)
        }

        // Null also clears the message text, so a later error starts from an empty label.
        view<TextView>(R.id.error).text = error
    }
}
