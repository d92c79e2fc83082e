/*
 * Turns a child's social media screen events into settings updates through ApplicationController,
 * and sends an analytics event through DataCollectionController after each one. onStart subscribes
 * to three Realm queries over that child's SocialMediaSetting rows: applications, services, and
 * all rows together. Each change set is copied out of Realm on the main thread and passed to the
 * view as a plain list. Every subscription is added to compositeDisposable from BasePresenter.
 */
package com.obtavan.netnanny.screens.protectedsocialmedia

import com.obtavan.netnanny.core.controllers.ApplicationController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.SocialMediaSetting
import com.obtavan.netnanny.core.model.toContentAction
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

/**
 * childId limits every query and update in this presenter to one child's settings.
 */
class SocialMediaPresenter(
        override val view: SocialMediaContract.View,
        private val childId: String) : BasePresenter<SocialMediaContract.View>(), SocialMediaContract.Presenter {

    override fun onBlockAllChanged(value: Boolean) {
        // Passes true as the second argument, while onBlockUnsupportedChanged passes false. That
        // flag is the only difference between the two settings calls.
        ApplicationController.updateAllSocialMediaSettings(childId, true, value)

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SOCIAL_MEDIA_BLOCK_ALL)
    }

    override fun onBlockUnsupportedChanged(value: Boolean) {
        ApplicationController.updateAllSocialMediaSettings(childId, false, value)

        DataCollectionController.sendEvent(
                DataCollectionController.Event.BUTTON_SOCIAL_MEDIA_BLOCK_UNPROTECTED
        )
    }

    override fun onHowItWorksClicked() {
        view.displayHowItWorksDialog()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SOCIAL_MEDIA_HOW)
    }

    override fun onHelpClicked() {
        view.displayHelpDialog()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_SOCIAL_MEDIA_HELP)
    }

    override fun onSettingActionChanged(socialMediaSetting: SocialMediaSetting, action: ContentAction) {
        // Skips the update and both events when the chosen action matches the stored appAction.
        // For example, choosing BLOCK for a row already stored as BLOCK sends nothing.
        if (socialMediaSetting.appAction.toContentAction() != action) {
            // The row is matched by appName, so the update relies on names being unique within one
            // child's settings.
            ApplicationController.updateSocialMediaSetting(childId, socialMediaSetting.appName, action)

            DataCollectionController.sendEvent(
                    if (socialMediaSetting.isApplication) {
                        DataCollectionController.Event.TOGGLE_SOCIAL_MEDIA_APP
                    } else {
                        DataCollectionController.Event.TOGGLE_SOCIAL_MEDIA_OTHER
                    },
                    DataCollectionController.Property("action", action.string),
                    DataCollectionController.Property("appName", socialMediaSetting.appName)
            )

            // Facebook follows Instagram
            if (socialMediaSetting.appName == "Instagram") {
                // Facebook gets the same action with no check of its own current value.
                ApplicationController.updateSocialMediaSetting(childId, "Facebook", action)

                // The event type is picked from the Instagram row's isApplication flag, not from
                // Facebook's.
                DataCollectionController.sendEvent(
                        if (socialMediaSetting.isApplication) {
                            DataCollectionController.Event.TOGGLE_SOCIAL_MEDIA_APP
                        } else {
                            DataCollectionController.Event.TOGGLE_SOCIAL_MEDIA_OTHER
                        },
                        DataCollectionController.Property("action", action.string),
                        DataCollectionController.Property("appName", "Facebook")
                )
            }
        }
    }

    /**
     * The three subscriptions below are created again on each onStart call.
     */
    override fun onStart() {
        super.onStart()

        // Its return value is not used here.
        ApplicationController.getSocialMediaSetting(childId)

        // list of application social media controls
        Realm.getDefaultInstance().where(SocialMediaSetting::class.java)
                .equalTo("userId", childId)
                .equalTo("isApplication", true)
                .sort("appName")
                ?.findAll()
                ?.asChangesetObservable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
                ?.subscribe { view.showSocialMediaApplications(it) }
                ?.let { compositeDisposable.add(it) }

        // list of service social media controls
        Realm.getDefaultInstance().where(SocialMediaSetting::class.java)
                .equalTo("userId", childId)
                .equalTo("isApplication", false)
                .sort("appName")
                ?.findAll()
                ?.asChangesetObservable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
                ?.subscribe { view.showSocialMediaServices(it) }
                ?.let { compositeDisposable.add(it) }

        // set the toggle switches to conform to the state of the social media settings
        // (enabled while at least one setting is not blocked)
        Realm.getDefaultInstance().where(SocialMediaSetting::class.java)
                .equalTo("userId", childId)
                ?.findAll()
                ?.asChangesetObservable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
                ?.subscribe {
                    // Enabled while any row is not BLOCK. For rows [app: BLOCK, service: ALLOW]
                    // this gives true. If every row is BLOCK, or the list is empty, it gives
                    // false.
                    view.setBlockAllEnabled(it.any { it.appAction != ContentAction.BLOCK.string })
                    // Applies the same test to service rows only. For rows [app: ALLOW, service:
                    // BLOCK], block-all is enabled but this gives false.
                    view.setBlockServicesEnabled(it.filter { !it.isApplication }.any { it.appAction != ContentAction.BLOCK.string })
                }
                ?.let { compositeDisposable.add(it) }

        // The screen event is sent after the subscriptions are registered, once per onStart.
        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SOCIAL_MEDIA)
    }
}
