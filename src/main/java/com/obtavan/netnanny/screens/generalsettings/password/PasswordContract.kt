/*
 * Pairs the password-change screen's view, which toggles its controls and shows an error, with a
 * presenter fed the three typed passwords and done taps.
 */
package com.obtavan.netnanny.screens.generalsettings.password

import com.obtavan.netnanny.screens.base.BaseContract

interface PasswordContract {
    interface View : BaseContract.View {
        fun setControlsEnabled(input: Boolean, done: Boolean)
        fun displayError(error: String?)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onPasswordsChanged(current: String, new: String, repeat: String)
        fun onDoneClicked()
    }
}
