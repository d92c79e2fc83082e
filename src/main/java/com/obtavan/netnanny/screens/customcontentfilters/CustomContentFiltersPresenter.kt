/*
 * Drives the custom content filter screen for one child. On start it asks ContentController to
 * load categories, the child's category settings and custom categories. It then watches Realm, so
 * each change to CustomCategory or CategorySetting rows is copied out and pushed to the view. The
 * latest settings, keyed by category id, are kept so that an action change is saved and logged
 * only when it differs from the stored one.
 */
package com.obtavan.netnanny.screens.customcontentfilters

import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.defaultMode
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

class CustomContentFiltersPresenter(
        override val view: CustomContentFiltersContract.View,
        private val childId: String
) : BasePresenter<CustomContentFiltersContract.View>(), CustomContentFiltersContract.Presenter {

    /**
     * Default mode id of the child, read once at construction. It stays null if the user or its
     * default mode is missing, and then onSettingActionChanged saves nothing.
     */
    private var modeId = Realm.getDefaultInstance()
            .where(User::class.java)
            .equalTo("id", childId)
            .findFirst()
            ?.defaultMode()?.id

    /**
     * Latest settings for this child keyed by categoryId, replaced on each Realm emission and
     * empty until the first one arrives.
     */
    private var settings = emptyMap<String, CategorySetting>()

    override fun onSettingActionChanged(
        categoryId: String,
        categorySettingId: String?,
        action: ContentAction
    ) {
        // Null when no setting exists yet for the category, so any chosen action counts as a
        // change and is saved.
        val originalAction = settings[categoryId]?.action?.toContentAction()
        modeId?.let {
            // Picking the action that is already stored skips both the save and the analytics
            // event.
            if (originalAction != action) {
                ContentController.updateCategorySetting(childId, it, categoryId, categorySettingId, action)
                DataCollectionController.sendEvent(
                        DataCollectionController.Event.TOGGLE_CATEGORY_SETTINGS_SETTING,
                        DataCollectionController.Property("categoryId", categoryId),
                        DataCollectionController.Property("action", action.string))
            }
        }
    }

    override fun onAddOrEditContentFilterClicked(id: String?) {
        // Nothing happens when mainPresenter is null; a null id is passed through as is.
        mainPresenter?.doCustomContentFilterEdit(childId, id)
    }

    private fun getCategoriesSettings() {
        // Looks the default mode up again instead of reading modeId, and skips the fetch when the
        // child or its default mode is not found.
        val mode = Realm.getDefaultInstance()
                .where(User::class.java)
                .equalTo("id", childId)
                .findFirst()
                ?.defaultMode()

        if (mode != null) {
            ContentController.getCategorySetting(childId, mode.id)
        }
    }

    private fun getCustomCategories() {
        ContentController.getCustomCategories()
    }

    override fun onStart() {
        super.onStart()

        // The results of these calls are not used here; the view is updated only through the Realm
        // subscriptions below.
        ContentController.getCategories()
        getCategoriesSettings()
        getCustomCategories()

        // get custom categories, sorted by description
        compositeDisposable.add(Realm.getDefaultInstance()
                .where(CustomCategory::class.java)
                .findAll()
                .asChangesetObservable()
                .map { it.collection }
                .map { Realm.getDefaultInstance().copyFromRealm(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { categories ->
                    view.showCategories(categories.sortedBy { it.description })
                })

        // get categories settings
        Realm.getDefaultInstance()
                .where(CategorySetting::class.java).equalTo("owner.id", childId)
                ?.findAll()
                ?.asChangesetObservable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
                ?.subscribe {
                    // If two settings share a categoryId, the later one in the list wins. The
                    // copyFromRealm objects are unmanaged, so the map stays readable after the
                    // Realm results change.
                    settings = it?.map { setting -> setting.categoryId to setting }?.toMap() ?: emptyMap()
                    view.setSettings(settings)
                }
                ?.let { compositeDisposable.add(it) }

        // Sent on every onStart, not only the first time the screen opens.
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_CUSTOM_CATEGORY_SETTINGS)
    }
}
