/*
 * Contract between the custom content filter screen and its presenter: the category list and its
 * settings flow to the view, and clicks flow back.
 */
package com.obtavan.netnanny.screens.customcontentfilters

import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.screens.base.BaseContract

interface CustomContentFiltersContract {
    interface View : BaseContract.View {
        fun showCategories(categories: List<CustomCategory>)
        fun setSettings(settings: Map<String, CategorySetting>)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onAddOrEditContentFilterClicked(id: String?)
        /**
         * categorySettingId is null when the category has no setting entry yet.
         */
        fun onSettingActionChanged(categoryId: String, categorySettingId: String?, action: ContentAction)
    }
}
