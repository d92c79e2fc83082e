/*
 * Groups the three views of one edit-mode entry so they travel together.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

class ModeView(val editMode: View, val editModeCheck: View, val editModeLayout: View)
