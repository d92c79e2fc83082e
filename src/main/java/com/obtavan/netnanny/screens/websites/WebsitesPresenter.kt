/*
 * Manages one child's website allow and block lists. It opens domain input dialogs, and onResult
 * turns the typed text into server-side settings through ContentController. A Realm subscription
 * set up in onStart keeps the allowed and blocked fields current, and the same data is pushed to
 * the view. Those fields are also used to catch a domain typed into the opposite list. In that
 * case a move dialog is shown, and onMoveClicked finishes the move.
 */
package com.obtavan.netnanny.screens.websites

import android.content.Intent
import android.text.InputType

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.WebsiteSetting
import com.obtavan.netnanny.core.model.defaultMode
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.getTopDomain

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.util.Locale

import ru.escapetech.zift.parent.R

/**
 * childId is used both to find the user in Realm and to filter which stored website settings
 * belong on this screen.
 */
class WebsitesPresenter(
    override val view: WebsitesContract.View,
    private val childId: String
) : BasePresenter<WebsitesContract.View>(), WebsitesContract.Presenter {

    /**
     * allowed and blocked start empty and are replaced only by the Realm subscription in onStart,
     * so before its first emission no duplicate across lists is detected.
     */
    private var allowed: List<WebsiteSetting> = listOf()
    private var blocked: List<WebsiteSetting> = listOf()
    /**
     * Read once when the presenter is built and never refreshed; every server call here (delete,
     * add, move) is sent with this mode id.
     */
    private val modeId =
        Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()
            ?.defaultMode()?.id ?: ""

    override fun onCategorySettingsClicked() {
        mainPresenter?.doContentFilters(childId)
    }

    override fun onAddToBlockClicked() {
        view.displayInputDialog(
            REQUEST_CODE_BLOCK,
            getString(R.string.domain_hint),
            inputType = InputType.TYPE_TEXT_VARIATION_URI
        )
    }

    override fun onAddToAllowClicked() {
        view.displayInputDialog(
            REQUEST_CODE_ALLOW,
            getString(R.string.domain_hint),
            inputType = InputType.TYPE_TEXT_VARIATION_URI
        )
    }

    /**
     * Editing reuses the add dialog, prefilled with the domain and carrying the setting id, and
     * picks the request code from the setting's current action, so onResult updates that entry
     * instead of creating a new one.
     */
    override fun onSettingClicked(setting: WebsiteSetting) {
        view.displayInputDialog(
            if (setting.action.toContentAction() == ContentAction.BLOCK) REQUEST_CODE_BLOCK else REQUEST_CODE_ALLOW,
            getString(R.string.domain_hint),
            setting.topLevelDomain,
            setting.id,
            InputType.TYPE_TEXT_VARIATION_URI
        )
    }

    /**
     * Deletes on the server first; the local copy is removed only after the server call succeeds.
     */
    override fun onSettingDeleteClicked(setting: WebsiteSetting) {
        compositeDisposable.add(
            NetNannyApi.ContentApi.deleteWebsiteSetting(modeId, setting.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // Removing the Realm row makes the changeset subscription in onStart emit
                    // again, which redraws both lists.
                    inRealmAsync { realm ->
                        realm.where(WebsiteSetting::class.java)
                            .equalTo("id", setting.id)
                            .findFirst()
                            ?.deleteFromRealm()
                    }
                    // Refetches from the server after the delete so the local store matches the
                    // server's list.
                    getWebsiteSettings()
                }.subscribe({ }, { })
        )
        // This event is sent as soon as the delete is requested, without waiting for the server's
        // answer.
        DataCollectionController.sendEvent(
            DataCollectionController.Event.BUTTON_WEBSITE_SETTINGS_BLOCK_ALLOW,
            DataCollectionController.Property(
                "button",
                "Delete"
            ),
            DataCollectionController.Property("domain", setting.topLevelDomain)
        )
    }

    override fun onUrlClicked(url: String) {
        mainPresenter?.doUrlClicked(url)
    }

    /**
     * The allowed flag means the domain is currently in the allowed list, so true moves it to
     * BLOCK and false moves it to ALLOW, reusing settingId so the existing entry is updated rather
     * than duplicated.
     */
    override fun onMoveClicked(domain: String, settingId: String, allowed: Boolean) {
        mainPresenter?.doHideCustomDialog()
        ContentController.updateOrAddWebsiteSetting(
            childId,
            modeId,
            settingId,
            domain,
            if (allowed) ContentAction.BLOCK.string else ContentAction.ALLOW.string
        )
    }

    override fun onKeepClicked() {
        mainPresenter?.doHideCustomDialog()
    }

    /**
     * Fetches the user fresh on each call and asks ContentController to load that default mode's
     * settings; the results arrive through the Realm subscription, not as a return value.
     */
    private fun getWebsiteSettings() {
        val user = Realm.getDefaultInstance().where(User::class.java)
            .equalTo("id", childId)
            .findFirst()
        user?.defaultMode()?.let {
            ContentController.getWebsiteSetting(childId, it.id)
        }
    }

    /**
     * Loads the settings first and then subscribes, so the subscription's first emission shows
     * what is already stored while the fetch is running.
     */
    override fun onStart() {
        super.onStart()

        getWebsiteSettings()

        // copyFromRealm hands detached objects to the view and to the duplicate checks in
        // onResult, so they stay usable after the managed results change.
        compositeDisposable.add(
            Realm.getDefaultInstance()
                .where(WebsiteSetting::class.java)
                .equalTo("owner.id", childId)
                .findAll()
                .asChangesetObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
                .subscribe {
                    // A setting whose action is neither ALLOW nor BLOCK ends up in neither list
                    // and is not shown.
                    allowed = it.filter { it.action.toContentAction() == ContentAction.ALLOW }
                    blocked = it.filter { it.action.toContentAction() == ContentAction.BLOCK }
                    view.showAllowed(allowed)
                    view.showBlocked(blocked)
                }
        )

        // Compared with false so that a null (unknown) premium state does not send the free-screen
        // event.
        if (GlobalStates.premiumState.value == false) {
            DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_WEBSITE_SETTINGS_FREE)
        }
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_WEBSITE_SETTINGS)

    }

    /**
     * Only the two dialog codes are handled here; any other request code falls through after the
     * base class handles it.
     */
    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        super.onResult(requestCode, result, resultIntent, error)

        when (requestCode) {
            REQUEST_CODE_BLOCK -> {
                // Input is trimmed, lowercased and dropped if blank, so " Example.COM " becomes
                // "example.com" and an empty dialog does nothing.
                resultIntent?.getStringExtra("text")?.trim()?.toLowerCase(Locale.getDefault())?.takeIf(String::isNotBlank)?.let {
                    val topDomain = it.getTopDomain()
                    // settingId is null when the intent has no payload extra, so a new entry is
                    // added; the id put there by onSettingClicked makes it an update.
                    val settingId = resultIntent.getStringExtra("payload")
                    // A domain already in the allowed list asks whether to move it instead of adding it twice
                    val allowedSites = allowed.map { it.topLevelDomain }
                    // Only the opposite list is checked; a domain typed again into its own list
                    // goes straight to updateOrAddWebsiteSetting.
                    if (allowedSites.contains(topDomain)) {
                        // Cannot throw, because contains was checked just before; if several
                        // entries share the top domain, the first one is moved.
                        val allowedSite = allowed.first { it.topLevelDomain == topDomain }.id
                        view.displaySameURLDialog(
                            topDomain,
                            allowedSite,
                            true
                        )
                    } else {
                        // The full normalized input is saved, while the duplicate check above
                        // compared only its top domain.
                        ContentController.updateOrAddWebsiteSetting(
                            childId,
                            modeId,
                            settingId,
                            it,
                            ContentAction.BLOCK.string
                        )

                        // Analytics for the add, tagged with the entered domain and the block
                        // action.
                        DataCollectionController.sendEvent(
                            DataCollectionController.Event.BUTTON_WEBSITE_SETTINGS_BLOCK_ALLOW,
                            DataCollectionController.Property(
                                "button",
                                "Add"
                            ),
                            DataCollectionController.Property("domain", it),
                            DataCollectionController.Property("action", "block")
                        )
                        DataCollectionController.sendEvent(DataCollectionController.Event.STATE_WEBSITE_SETTINGS)
                    }
                }
            }
            REQUEST_CODE_ALLOW -> {
                resultIntent?.getStringExtra("text")?.trim()?.toLowerCase(Locale.getDefault())?.takeIf(String::isNotBlank)?.let {
                    val topDomain = it.getTopDomain()
                    val settingId = resultIntent.getStringExtra("payload")
                    // A domain already in the blocked list asks whether to move it instead of adding it twice
                    val blockedSites = blocked.map { it.topLevelDomain }
                    // Mirror of the block branch: a domain already blocked leads to the move
                    // dialog with false, which onMoveClicked turns into ALLOW.
                    if (blockedSites.contains(topDomain)) {
                        val blockedSite = blocked.first { it.topLevelDomain == topDomain }.id
                        view.displaySameURLDialog(
                            topDomain,
                            blockedSite,
                            false
                        )
                    } else {
                        ContentController.updateOrAddWebsiteSetting(
                            childId,
                            modeId,
                            settingId,
                            it,
                            ContentAction.ALLOW.string
                        )


                        DataCollectionController.sendEvent(
                            DataCollectionController.Event.BUTTON_WEBSITE_SETTINGS_BLOCK_ALLOW,
                            DataCollectionController.Property(
                                "button",
                                "Add"
                            ),
                            DataCollectionController.Property("domain", it),
                            DataCollectionController.Property("action", "allow")
                        )
                        DataCollectionController.sendEvent(DataCollectionController.Event.STATE_WEBSITE_SETTINGS)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Distinct codes let onResult tell which dialog answered; they also mark which list an
         * edited setting belongs to.
         */
        const val REQUEST_CODE_BLOCK = 10000
        const val REQUEST_CODE_ALLOW = 10010
    }
}
