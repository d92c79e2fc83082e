/*
 * Groups the four views of one add-mode entry so they are passed around together.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import android.widget.TextView

class AddModeView(val addMode: TextView, val editModeLayout: View, val editMode: View, val editModeText: TextView)
