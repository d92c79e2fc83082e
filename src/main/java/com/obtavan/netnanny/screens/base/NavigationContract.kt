/*
 * Defines the two sides of the app's navigation as an MVP contract. The View carries out screen
 * transitions, custom dialogs, photo pickers and runtime permission requests. The Presenter
 * receives navigation intents as do* calls, plus permission outcomes. Most transitions that
 * concern one child carry that child's id as a String, and the schedule edit and weekly time limit
 * screens also take the day to open on. Request codes go out with photo and permission requests
 * and come back through onPermissionResult, so an implementation can match each answer to the
 * request that caused it.
 */
package com.obtavan.netnanny.screens.base

import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.system.Permission

interface NavigationContract {
    interface View : BaseContract.View {
        fun navigateToSplash()
        fun navigateToIntroAnimation()
        fun navigateToSignIn()
        fun clearStackToMain()
        fun navigateToScheduleEdit(childId: String, initialDay: Int)
        fun navigateToTimeLimitWeekly(childId: String, initialDay: Int)
        fun navigateToTimeLimitToday(childId: String)
        fun navigateToBilling(force: Boolean)
        fun navigateToSubscription()
        fun navigateToCustomDialog(view: android.view.View)
        /**
         * Unlike the other navigation calls this returns a Boolean, so an implementation reports
         * an outcome that the caller can branch on.
         */
        fun hideCustomDialog(): Boolean
        fun navigateToDevicesAndDeviceStatus(childId: String)
        fun navigateToApplications(childId: String)
        fun navigateToWebsites(childId: String)
        fun navigateToSchedule(childId: String)
        fun navigateToGeneralSettings()
        fun navigateToChangePassword()
        fun navigateToAbout()
        fun navigateToSizzle(sizzleType: SizzleType)
        fun navigateToWebBrowserUrl(url: String)
        fun navigateToContentFilters(childId: String)
        fun navigateToCustomContentFilters(childId: String)
        /**
         * categoryId is nullable, so this screen can be requested without naming a category.
         */
        fun navigateToCustomContentFilterEdit(childId: String, categoryId: String?)
        fun navigateToOpenPhoto(requestCode: Int)
        fun navigateToCapturePhotoPermission(requestCode: Int)
        fun navigateToCapturePhoto(requestCode: Int)
        fun navigateToBack(force: Boolean)
        fun navigateToChildRestrictions(childId: String)
        fun navigateToChildContent(childId: String)
        fun navigateToSocialMediaProtection(childId: String)
        fun navigateToInstalls()
        fun navigateToAvatarAndProfile(childId: String)
        fun navigateToEvents()
        fun navigateToEventsChecked()
        fun navigateToAccessRequests()
        fun navigateToCountries()
        fun navigateToNamedLocations()
        fun navigateToEditNamedLocation(locationId: String, isNamedLocation: Boolean)
        fun popBackStackImmediate()
        /**
         * Takes a request code and the permissions to ask for, and returns a Boolean. The
         * Presenter side receives results through onPermissionResult, keyed by the same kind of
         * request code, with one Boolean for each permission.
         */
        fun requestRuntimePermissions(
            requestCode: Int,
            requiredPermissions: List<Permission>,
        ): Boolean
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun performInitialNavigation()
        /**
         * The step arrives as a lambda rather than as a value, so an implementation decides when,
         * or whether, to run it.
         */
        fun navigate(navigate: () -> Unit)

        fun doSplashTimeout()
        fun doSignInSuccess()
        fun doIntroAnimationFinished()
        fun doMainScreen()
        fun doScheduleEdit(childId: String, initialDay: Int)
        fun doEditScreenTimeLimitWeeklyClicked(childId: String, initialDay: Int)
        fun doEditScreenTimeLimitTodayClicked(childId: String)
        fun doBilling(force: Boolean)
        fun doSubscription()
        fun doCustomDialog(view: android.view.View)
        fun doHideCustomDialog()
        fun doChildClicked(childId: String)
        fun doDevicesAndDeviceStatus(childId: String)
        fun doApplications(childId: String)
        fun doWebsites(childId: String)
        fun doSchedule(childId: String)
        fun doGeneralSettings()
        fun doChangePassword()
        fun doAbout()
        fun doContentFilters(childId: String)
        fun doCustomContentFilters(childId: String)
        fun doCustomContentFilterEdit(childId: String, categoryId: String?)
        fun doChoosePhotoFromGallery(requestCode: Int)
        fun doCapturePhoto(requestCode: Int)
        fun doChildProfileClicked(childId: String)
        fun doUrlClicked(url: String)
        fun doBack()
        /**
         * Each pair couples one Permission with a Boolean flag, so one callback can report mixed
         * outcomes for several permissions asked under a single requestCode.
         */
        fun onPermissionResult(requestCode: Int, result: List<Pair<Permission, Boolean>>)
        fun doSocialMediaProtection(childId: String)
        fun doSizzleViewed(sizzleType: SizzleType)
        fun doInstalls()
        /**
         * The deep link arrives already split into host and path strings, so the caller parses the
         * URI before the presenter sees it.
         */
        fun doHandleDeepLink(host: String, path: String)
        fun doAvatarAndProfile(childId: String)
        fun doHandleBrazeNotification()
        fun doAccessRequests()
        fun doCountries()
        fun doNamedLocations()
        fun doEditNamedLocation(locationId: String, isNamedLocation: Boolean)
    }
}
