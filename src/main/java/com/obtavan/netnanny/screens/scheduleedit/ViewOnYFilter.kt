/*
 * Wraps another view predicate and returns its result unchanged.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

private class ViewOnYFilter(private val filter: (View) -> Boolean) : (View) -> Boolean {
    override fun invoke(view: View): Boolean {
        return filter(view)
    }
}
