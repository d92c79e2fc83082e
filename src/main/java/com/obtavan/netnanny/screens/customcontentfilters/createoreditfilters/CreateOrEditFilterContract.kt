/*
 * Declares how the create-or-edit custom filter screen and its presenter talk. User actions go to
 * Presenter, and the presenter drives what View shows, whether the remove button is visible and
 * whether input is enabled.
 */
package com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters

import com.obtavan.netnanny.screens.base.BaseContract

interface CreateOrEditFilterContract {
    interface Presenter : BaseContract.Presenter<View> {
        fun onDescriptionChanged(text: String)

        fun onDoneClicked()

        fun onAddClicked()
        fun onRemoveWordClicked(word: String)
        fun onRemoveClicked()
        fun onAboutClicked()
    }

    interface View : BaseContract.View {
        /**
         * Either argument may be null.
         */
        fun showCustomCategory(description: String?, keyWords: List<String>?)
        fun setRemoveButtonVisible(value: Boolean)
        fun setEnabled(value: Boolean)
    }
}
