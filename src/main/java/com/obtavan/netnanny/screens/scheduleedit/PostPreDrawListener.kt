/*
 * Runs a callback once, on the first pre-draw pass of the anchor's view tree, and then detaches
 * itself. The consumed flag and the listener reference are shared Ref holders, so the creator must
 * store this listener into onPreDraw before that pass runs.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

internal class PostPreDrawListener(
    private val anchor: View,
    private val consumed: Ref.BooleanRef,
    private val onPreDraw: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
    private val callback: () -> Unit
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (!consumed.element) {
            consumed.element = true
            // Removal is deferred to a posted message, outside the pre-draw dispatch now running.
            // A still-null reference at that point throws.
            anchor.post {
                anchor.viewTreeObserver.removeOnPreDrawListener(
                    onPreDraw.element
                        ?: throw UninitializedPropertyAccessException("lateinit property onPreDraw has not been initialized")
                )
            }
            callback()
        }
        // Returning true lets every pass draw normally, the first one included.
        return true
    }
}
