package com.obtavan.netnanny.screens

import android.text.TextWatcher

/**
 * A TextWatcher for those that only need afterTextChanged.
 */
abstract class AbstractTextWatcher : TextWatcher {
    /**
     * afterTextChanged stays abstract, so every subclass must still implement it.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
