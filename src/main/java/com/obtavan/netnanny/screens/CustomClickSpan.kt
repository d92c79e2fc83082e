/*
 * Makes a span's tap run any lambda and ignores the tapped view.
 */
package com.obtavan.netnanny.screens

import android.text.style.ClickableSpan
import android.view.View

class CustomClickSpan(private val action: () -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) = action()
}
