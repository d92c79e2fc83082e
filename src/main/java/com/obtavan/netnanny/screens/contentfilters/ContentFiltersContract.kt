/*
 * Pairs a view and presenter for content filters: the presenter pushes categories and per-category
 * settings to the view, which reports help taps and chosen actions back.
 */
package com.obtavan.netnanny.screens.contentfilters

import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.screens.base.BaseContract

interface ContentFiltersContract {

    interface View : BaseContract.View {

        fun showCategories(categories: List<Pair<Category, Int?>>)
        fun setSettings(settings: Map<String, CategorySetting>)
        fun displayHowItWorksDialog()
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun onHowItWorksClicked()
        /**
         * categorySettingId is null when the category has no stored setting.
         */
        fun onSettingActionChanged(categoryId: String, categorySettingId: String?, action: ContentAction)
    }
}
