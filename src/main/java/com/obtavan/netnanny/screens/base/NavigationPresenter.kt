/*
 * Routes each navigation request from the screens to the view, holding it back until the
 * presentation layer is started. Each do method wraps one view call in a closure and hands it to
 * navigate, which runs it at once while isResumed is true or stores it as the single pending
 * action. onStart sets the flag and replays that action, and onStop clears the flag. A few entries
 * pick their destination from ParentController's sign-in, group and child state, from a deep-link
 * host, or from the sizzle that just finished.
 */
package com.obtavan.netnanny.screens.base

import android.content.Intent
import android.view.View
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.system.ModelState
import com.obtavan.netnanny.system.Permission

/**
 * [Presenter] implementation for navigation, handling delayed navigation while activity is paused.
 */
abstract class NavigationPresenter(
    override val view: NavigationContract.View) : NavigationContract.Presenter {

    /**
     * True if the presentation layer is sufficiently resumed for navigation.
     */
    override var isResumed: Boolean = false
    /**
     * Action to take after the presentation layer resumes.  This action will be lost if the
     * presentation layer pauses and won't be resumed.
     */
    private var navigateAfterResume: (() -> Unit)? = null

    /**
     * The flag is set before the pending action runs, so any navigate call made inside that action
     * runs at once instead of being stored again. The slot is cleared afterwards so the action
     * fires only once.
     */
    override fun onStart() {
        isResumed = true

        navigateAfterResume?.invoke()
        navigateAfterResume = null
    }

    /**
     * Only the flag changes here. An action that is already pending stays stored, and every
     * request made after this point is deferred.
     */
    override fun onStop() {
        isResumed = false
    }

    /**
     * Only the latest deferred request is kept. For example, calling doAbout and then doBack while
     * stopped leaves only the back navigation to run in onStart. When resumed, a stale pending
     * action is dropped before the new one runs.
     */
    override fun navigate(navigate: () -> Unit) {
        if (isResumed) {
            navigateAfterResume = null
            navigate()
        } else {
            navigateAfterResume = navigate
        }
    }

    /**
     * The view is called directly rather than through navigate, so this runs even when isResumed
     * is still false.
     */
    override fun performInitialNavigation() {
        if (!ParentController.isAuthenticated()) {
            view.navigateToIntroAnimation()
        } else {
            view.navigateToEvents()
        }
    }

    override fun doAbout() {
        navigate { view.navigateToAbout() }
    }

    override fun doAccessRequests() {
        navigate { view.navigateToAccessRequests() }
    }

    override fun doApplications(childId: String) {
        navigate { view.navigateToApplications(childId) }
    }

    override fun doAvatarAndProfile(childId: String) {
        navigate { view.navigateToAvatarAndProfile(childId) }
    }

    override fun doBack() {
        navigate { view.navigateToBack(true) }
    }

    override fun doBilling(force: Boolean) {
        navigate { view.navigateToBilling(force) }
    }

    /**
     * This only opens the permission step. The camera opens later, from onPermissionResult, once
     * the permissions are granted.
     */
    override fun doCapturePhoto(requestCode: Int) {
        navigate { view.navigateToCapturePhotoPermission(requestCode) }
    }

    override fun doCountries() {
        navigate { view.navigateToCountries() }
    }

    override fun doChangePassword() {
        navigate { view.navigateToChangePassword() }
    }

    override fun doChildClicked(childId: String) {
        navigate { view.navigateToChildContent(childId) }
    }

    override fun doChildProfileClicked(childId: String) {
        navigate { view.navigateToChildRestrictions(childId) }
    }

    override fun doChoosePhotoFromGallery(requestCode: Int) {
        navigate { view.navigateToOpenPhoto(requestCode) }
    }

    override fun doContentFilters(childId: String) {
        navigate { view.navigateToContentFilters(childId) }
    }

    override fun doCustomContentFilterEdit(childId: String, categoryId: String?) {
        navigate { view.navigateToCustomContentFilterEdit(childId, categoryId) }
    }

    override fun doCustomContentFilters(childId: String) {
        navigate { view.navigateToCustomContentFilters(childId) }
    }

    override fun doDevicesAndDeviceStatus(childId: String) {
        navigate { view.navigateToDevicesAndDeviceStatus(childId) }
    }

    override fun doEditNamedLocation(locationId: String, isNamedLocation: Boolean) {
        navigate { view.navigateToEditNamedLocation(locationId, isNamedLocation) }
    }

    override fun doEditScreenTimeLimitTodayClicked(childId: String) {
        navigate { view.navigateToTimeLimitToday(childId) }
    }

    override fun doEditScreenTimeLimitWeeklyClicked(childId: String, initialDay: Int) {
        navigate { view.navigateToTimeLimitWeekly(childId, initialDay) }
    }

    override fun doGeneralSettings() {
        navigate { view.navigateToGeneralSettings() }
    }

    override fun doHandleBrazeNotification() {
        navigate { view.navigateToEventsChecked() }
    }

    override fun doHandleDeepLink(host: String, path: String) {
        // Hosts other than these four do nothing.
        when (host) {
            "onboarding" -> navigate { view.navigateToSizzle(SizzleType.ONBOARDING) }
            "architecture" -> navigate { view.navigateToSizzle(SizzleType.OVERVIEW) }
            "mainfeed" -> navigate { view.navigateToEventsChecked() }
            "upsell" -> navigate { view.navigateToBilling(false) }
        }
    }

    override fun doInstalls() {
        navigate { view.navigateToInstalls() }
    }

    override fun doIntroAnimationFinished() {
        navigate { view.navigateToSizzle(SizzleType.GETTING_STARTED) }
    }

    override fun doMainScreen() {
        navigate { view.clearStackToMain() }
    }

    override fun doNamedLocations() {
        navigate { view.navigateToNamedLocations() }
    }

    override fun doSchedule(childId: String) {
        navigate { view.navigateToSchedule(childId) }
    }

    override fun doScheduleEdit(childId: String, initialDay: Int) {
        navigate { view.navigateToScheduleEdit(childId, initialDay) }
    }

    override fun doSignInSuccess() {
        // The events feed is chosen only when a group id exists and the parent has children. For
        // example, a set group id with no children still leads to a sizzle: ONBOARDING if
        // hasSizzleIntro is true, otherwise OVERVIEW.
        if (ParentController.groupId != null && ParentController.hasChildren) {
            navigate { view.navigateToEvents() }
        } else {
            val type = if (ParentController.hasSizzleIntro) {
                SizzleType.ONBOARDING
            } else {
                SizzleType.OVERVIEW
            }
            navigate { view.navigateToSizzle(type) }
        }
    }

    override fun doSizzleViewed(sizzleType: SizzleType) {
        // These cases chain sizzles together. The intro animation leads to GETTING_STARTED, which
        // then leads to sign-in. OVERVIEW is followed by ONBOARDING, and ONBOARDING ends at the
        // events feed. Any other type does not navigate.
        when (sizzleType) {
            SizzleType.GETTING_STARTED -> navigate { view.navigateToSignIn() }
            SizzleType.OVERVIEW -> navigate { view.navigateToSizzle(SizzleType.ONBOARDING) }
            SizzleType.ONBOARDING -> navigate { view.navigateToEvents() }

            else -> {}
        }
    }

    override fun doSocialMediaProtection(childId: String) {
        navigate { view.navigateToSocialMediaProtection(childId) }
    }

    /**
     * This uses the same sign-in check as performInitialNavigation, but the navigation is deferred
     * until the presenter is resumed.
     */
    override fun doSplashTimeout() {
        if (ParentController.isAuthenticated()) {
            navigate { view.navigateToEvents() }
        } else {
            navigate { view.navigateToSignIn() }
        }
    }

    override fun doSubscription() {
        navigate { view.navigateToSubscription() }
    }

    override fun doUrlClicked(url: String) {
        navigate { view.navigateToWebBrowserUrl(url) }
    }

    override fun doWebsites(childId: String) {
        navigate { view.navigateToWebsites(childId) }
    }

    /**
     * The parameter named view hides the presenter's view property, so this.view is needed to
     * reach the contract view.
     */
    override fun doCustomDialog(view: View) {
        navigate { this.view.navigateToCustomDialog(view) }
    }

    override fun doHideCustomDialog() {
        navigate { view.hideCustomDialog() }
    }

    /**
     * The press is always reported as handled, even when the back navigation is only stored for
     * later.
     */
    override fun onBackPressed(): Boolean {
        navigate { view.navigateToBack(false) }

        return true
    }

    override fun onPermissionResult(requestCode: Int, result: List<Pair<Permission, Boolean>>) {
        // 35: photo capture permission request
        when (requestCode) {
            // Navigation happens only when every permission in the result is granted. An empty
            // result list also passes all and navigates. Any other request code is ignored.
            ReturnableResultDelegate.REQUEST_CAPTURE_IMAGE -> if (result.map { (_, value) -> value }.all { it }) {
                navigate { view.navigateToCapturePhoto(requestCode) }
            }
        }
    }

    /**
     * These callbacks are empty here. Subclasses can override them to react to results, sign-in
     * changes, events, saved state and connectivity.
     */
    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {}

    override fun onAuthStateChanged(authenticated: Boolean) {}

    override fun onEvents(events: Set<Event>) {}

    override fun onRestoreState(state: ModelState.Reader) {}

    override fun onSaveState(state: ModelState.Writer) {}

    override fun onConnectionStateChanged(connected: Boolean) {}
}
