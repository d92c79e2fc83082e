/*
 * Drives the content-filter screen for one child. On start it asks ContentController to fetch
 * categories and the child's settings, then watches the local Realm tables for both and pushes
 * sorted categories and a categoryId-keyed settings map to the view. When an action changes, that
 * cached map decides whether an update and analytics event are sent.
 */
package com.obtavan.netnanny.screens.contentfilters

import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.defaultMode
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.core.model.toContentType
import com.obtavan.netnanny.screens.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

class ContentFiltersPresenter(
    override val view: ContentFiltersContract.View,
    private val childId: String
) : BasePresenter<ContentFiltersContract.View>(),
    ContentFiltersContract.Presenter {

    /**
     * Each read opens a new Realm instance, so each use below holds it in one local and closes it
     * through use or doFinally.
     */
    private val realm: Realm get () = Realm.getDefaultInstance()

    /**
     * Read once when the presenter is built; null when no User has childId or it has no default
     * mode, and then action changes are ignored.
     */
    private var modeId: String? =
        realm.use { r ->
            r.where(User::class.java)
                .equalTo("id", childId)
                .findFirst()?.defaultMode()?.id
        }

    /**
     * Latest settings from the settings observable, keyed by categoryId; empty until its first
     * emission.
     */
    private var settings: Map<String, CategorySetting> = mapOf()

    override fun onHowItWorksClicked() {
        view.displayHowItWorksDialog()
    }

    override fun onSettingActionChanged(categoryId: String, categorySettingId: String?, action: ContentAction) {

        // If the cached setting already maps to the incoming action, nothing is sent; a category
        // with no cached setting gives null, so any action counts as a change.
        val currentSettingAction = settings[categoryId]?.action?.toContentAction()
        modeId?.let {
            if (currentSettingAction != action) {
                ContentController.updateCategorySetting(
                    childId, it, categoryId, categorySettingId, action
                )
                DataCollectionController.sendEvent(
                    DataCollectionController.Event.TOGGLE_CATEGORY_SETTINGS_SETTING,
                    DataCollectionController.Property("categoryId", categoryId),
                    DataCollectionController.Property("action", action.string)
                )
            }
        }
    }

    /**
     * Only triggers the fetch; results reach the view through the CategorySetting observable set
     * up in onStart.
     */
    private fun getCategoriesSettings() {
        realm.use { r ->
            r.where(User::class.java)
                .equalTo("id", childId)
                .findFirst()?.let { user ->
                    user.defaultMode()?.let { mode ->
                        ContentController.getCategorySetting(childId, mode.id)
                    }
                }
        }
    }

    override fun onStart() {
        super.onStart()

        /* fetch categories */
        ContentController.getCategories()

        /* fetch categories setting */
        getCategoriesSettings()

        /* listen for categories update */
        val categoriesRealm = realm
        categoriesRealm.where(Category::class.java)
            .findAll()
            .asChangesetObservable()
            .map { it.collection }
            .map { r -> categoriesRealm.copyFromRealm(r) }
            .map { c -> c.map { it to it.description.toContentType()?.resId } }
            .doFinally { categoriesRealm.close() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.showCategories(it.sortedBy { t -> t.first.description })
            }.also { d ->
                compositeDisposable.add(d)
            }

        /* listen for settings update */
        val settingsRealm = realm
        // Only this child's settings are watched; if two share a categoryId, toMap keeps the later
        // one.
        settingsRealm.where(CategorySetting::class.java)
            .equalTo("owner.id", childId)
            ?.findAll()
            ?.asChangesetObservable()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.map { coll -> settingsRealm.copyFromRealm(coll.collection) }
            ?.doFinally { settingsRealm.close() }
            ?.subscribe { l ->
                settings = l.map { it.categoryId to it }.toMap()
                view.setSettings(settings)
            }?.let { d ->
                compositeDisposable.add(d)
            }

        DataCollectionController.sendEvent(
            DataCollectionController.Event.SCREEN_CATEGORY_SETTINGS
        )
    }
}
