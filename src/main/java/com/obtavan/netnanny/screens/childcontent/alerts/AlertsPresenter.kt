/*
 * Shows a child's alert events as a paged list and lets the parent allow or block the domain
 * behind an alert. The paginator loads events through EventsController. A settings tap looks up
 * the stored setting for the URL's top domain and opens a settings dialog. Applying it opens a
 * confirmation dialog whose action code and domain come back through onResult, which saves the
 * setting under the child's default mode. onStart starts content fetches and subscribes to the
 * Realm category tables, pushing id-keyed maps to the view; each subscription is added to
 * compositeDisposable.
 */
package com.obtavan.netnanny.screens.childcontent.alerts

import android.content.Intent

import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.EventsController
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.AlertEvent
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.WebsiteSetting
import com.obtavan.netnanny.core.model.defaultMode
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.base.DialogData
import com.obtavan.netnanny.screens.getTopDomain
import com.obtavan.netnanny.screens.list.ListPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.kotlin.where

import ru.escapetech.zift.parent.R

class AlertsPresenter(
    override val view: AlertsContract.View,
    childId: String
) : ListPresenter<AlertEvent>(view, childId), AlertsContract.Presenter {

    override val modelClass: Class<AlertEvent>
        get() = AlertEvent::class.java

    /**
     * Read once when the presenter is built. It becomes an empty string when no user has this id
     * or the user has no default mode, and that value is reused by later fetches and saves.
     */
    private val modeId = Realm.getDefaultInstance().where<User>()
        .equalTo("id", childId)
        .findFirst()
        ?.let { it.defaultMode()?.id }
        .orEmpty()

    /**
     * The two loaders call getAlertEvents with the same child and argument; they differ only in
     * the final boolean flag.
     */
    override val paginator = Paginator(
        childId,
        modelClass,
        { EventsController.getAlertEvents(childId, it, false) },
        { EventsController.getAlertEvents(childId, it, true) }
    )

    override fun onUrlClicked(url: String) {
        mainPresenter?.doUrlClicked(url)
    }

    override fun onSettingsClicked(url: String, localizedCategories: String?) {
        // The setting is keyed on the top domain, so every URL under that domain shares one stored
        // action.
        val domain = url.getTopDomain()
        val setting = Realm.getDefaultInstance().where<WebsiteSetting>()
            .equalTo("topLevelDomain", domain)
            .findFirst()
        // Falls back to ALLOW when no setting exists, its action is null, or toContentAction
        // yields null.
        val action = setting?.action?.toContentAction() ?: ContentAction.ALLOW
        view.displayUrlSettingsDialog(domain, url, action, localizedCategories)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_BLOCKS_BLOCK_ITEM_ALERT)
    }

    override fun onUrlSettingsApplyClicked(url: String, domain: String, action: ContentAction) {
        val actionTitle = getString(R.string.ok) + ", " +
                action.string + " " +
                domain

        // 1030 = allow, 1040 = block; handled in onResult
        val actionCode = if (action == ContentAction.ALLOW) DialogData.ActionData.ACTION_ALLOW else DialogData.ActionData.ACTION_BLOCK

        // The final argument is the domain, which onResult reads from its result string when
        // saving the setting.
        val data = DialogData(
                getString(if (action == ContentAction.ALLOW) R.string.domain_allow else R.string.domain_block),
                getString(
                        R.string.this_will_set_format,
                        "<font color=\"#8067b7\">$domain</font>",
                        getString(if (action == ContentAction.ALLOW) R.string.allowed else R.string.blocked)
                ),
                listOf(
                        DialogData.ActionData(actionTitle, actionCode),
                        DialogData.ActionData(getString(R.string.cancel), DialogData.ActionData.ACTION_CANCEL)
                ),
                domain
        )

        view.displayDialogRequest(data)
    }

    override fun onStart() {
        super.onStart()

        ContentController.apply {
            getCustomCategories()
            getCategories()
            getWebsiteSetting(childId, modeId)
        }

        // Each Realm change emits the whole result set. copyFromRealm hands the view unmanaged
        // copies rather than live Realm objects.
        Realm.getDefaultInstance().where<Category>()
            .findAllAsync()
            .asChangesetObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Realm.getDefaultInstance().copyFromRealm(it.collection)
            }
            .subscribe {
                // Builds an id-to-category map; if two entries share an id, the later one wins,
                // and a null list gives an empty map.
                view.setCategories(it?.map { it.id to it }?.toMap().orEmpty())
            }
            .let {
                compositeDisposable.add(it)
            }

        // Same pipeline as above, for the child-independent custom categories.
        Realm.getDefaultInstance().where<CustomCategory>()
            .findAllAsync()
            .asChangesetObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Realm.getDefaultInstance().copyFromRealm(it.collection)
            }
            .subscribe {
                view.setCustomCategories(it?.map { it.id to it }?.toMap().orEmpty())
            }
            .let {
                compositeDisposable.add(it)
            }

        DataCollectionController.sendEvent(DataCollectionController.Event.TAB_BLOCKS_ALERTS)
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        super.onResult(requestCode, result, resultIntent, error)
        when (requestCode) {
            DialogData.ActionData.ACTION_ALLOW, DialogData.ActionData.ACTION_BLOCK -> {
                // Within this branch, any code other than ACTION_ALLOW is treated as BLOCK.
                val action = when (requestCode) {
                    DialogData.ActionData.ACTION_ALLOW -> ContentAction.ALLOW
                    else -> ContentAction.BLOCK
                }
                // A null result is saved as an empty domain. The third argument is passed as null
                // here.
                ContentController.updateOrAddWebsiteSetting(
                    childId,
                    modeId,
                    null,
                    result.orEmpty(),
                    action.string
                )
                // The logged domain has getTopDomain applied again, while the saved setting uses
                // the result string as it was received.
                DataCollectionController.sendEvent(
                    DataCollectionController.Event.BUTTON_BLOCKS_ALERTS_BLOCK_ALLOW,
                    DataCollectionController.Property("action", action.string),
                    DataCollectionController.Property("domain", result?.getTopDomain().orEmpty())
                )
            }
        }
    }
}
