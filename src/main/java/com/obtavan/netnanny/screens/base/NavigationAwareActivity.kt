/*
 * Turns the navigation contract's requests into fragment transactions on the R.id.content
 * container, and also handles deep links, runtime permissions, photo capture and pick results, and
 * a bottom-sheet style overlay. Top-level screens go through navigateToTopFragment, which empties
 * the back stack and replaces the container. Nested screens go through navigateToFragment, which
 * hides the current screen and adds the new one on the back stack. A back press is offered first
 * to the overlay, then to the current screen's presenter, and only then to the default handling.
 * The result delegate is created lazily, and its state is saved only if it was created; a flag
 * tells onCreate whether to restore it.
 */
package com.obtavan.netnanny.screens.base

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.obtavan.netnanny.core.controllers.BillingController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.screens.fadeIn
import com.obtavan.netnanny.screens.about.AboutFragment
import com.obtavan.netnanny.screens.accessrequests.AccessRequestsFragment
import com.obtavan.netnanny.screens.applications.ApplicationsFragment
import com.obtavan.netnanny.screens.avatarprofile.AvatarProfileFragment
import com.obtavan.netnanny.screens.childcontent.ChildContentFragment
import com.obtavan.netnanny.screens.contentfilters.ContentFiltersFragment
import com.obtavan.netnanny.screens.countries.CountriesFragment
import com.obtavan.netnanny.screens.customcontentfilters.CustomContentFiltersFragment
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterFragment
import com.obtavan.netnanny.screens.devicesandstatus.DevicesAndStatusFragment
import com.obtavan.netnanny.screens.events.EventsFragment
import com.obtavan.netnanny.screens.generalsettings.GeneralSettingsFragment
import com.obtavan.netnanny.screens.generalsettings.password.PasswordFragment
import com.obtavan.netnanny.screens.installs.InstallsFragment
import com.obtavan.netnanny.screens.introanimation.IntroAnimationContract
import com.obtavan.netnanny.screens.introanimation.IntroAnimationFragment
import com.obtavan.netnanny.screens.namedlocations.NamedLocationsFragment
import com.obtavan.netnanny.screens.namedlocationsedit.NamedLocationsEditFragment
import com.obtavan.netnanny.screens.profilesettings.ProfileSettingsFragment
import com.obtavan.netnanny.screens.protectedsocialmedia.SocialMediaFragment
import com.obtavan.netnanny.screens.schedule.ScheduleFragment
import com.obtavan.netnanny.screens.scheduleedit.ScheduleEditFragment
import com.obtavan.netnanny.screens.signin.SignInContract
import com.obtavan.netnanny.screens.signin.SignInFragment
import com.obtavan.netnanny.screens.sizzle.SizzleContract
import com.obtavan.netnanny.screens.sizzle.SizzleFragment
import com.obtavan.netnanny.screens.splash.SplashContract
import com.obtavan.netnanny.screens.splash.SplashFragment
import com.obtavan.netnanny.screens.subscriptions.SubscriptionFragment
import com.obtavan.netnanny.screens.timelimittoday.TimeLimitTodayFragment
import com.obtavan.netnanny.screens.timelimitweekly.TimeLimitWeeklyFragment
import com.obtavan.netnanny.screens.websites.WebsitesFragment
import com.obtavan.netnanny.system.Permission
import com.obtavan.netnanny.utils.logging.Logger
import kotlinx.android.synthetic.main.include_custom_dialog.view.customDialogRoot
import ru.escapetech.zift.parent.R
import ru.escapetech.zift.parent.screen.MainActivity

abstract class NavigationAwareActivity : BaseActivity(), NavigationContract.View {
    /**
     * Passes the call to NavigationContract.View's default body, chosen explicitly with the
     * qualified super call.
     */
    override fun setConnectionState(isConnected: Boolean) {
        super<NavigationContract.View>.setConnectionState(isConnected)
    }

    /**
     * The Lazy object is kept as its own property so onSaveInstanceState can ask isInitialized()
     * without creating the delegate.
     */
    private val returnableResultDelegateLazyDelegate = lazy { ReturnableResultDelegate(this) }
    private val returnableResultDelegate by returnableResultDelegateLazyDelegate

    /**
     * findFragmentById gives the most recently added fragment in the container, which is the
     * visible one after the hide-and-add steps of navigateToFragment. It is null when the
     * container is empty or holds something that isn't a BaseFragment.
     */
    private val currentScreenFragment: BaseFragment<*>?
        get() = supportFragmentManager.findFragmentById(R.id.content) as? BaseFragment<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag is written only when a delegate existed at save time, so a fresh start or a
        // restore with no delegate never creates one here.
        if (savedInstanceState?.getBoolean(STATE_HAS_REQUEST_DELEGATE) == true) {
            returnableResultDelegate.onRestore(savedInstanceState)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A deep link returns early, so an intent matching both checks is handled only as a deep
        // link; a missing host or path is passed on as an empty string.
        if (Intent.ACTION_VIEW == intent.action && intent.data?.scheme == "ziftparent") {
            mainPresenter?.doHandleDeepLink(intent.data?.host ?: "", intent.data?.path ?: "")
            return
        }

        if (intent.getStringExtra("source") == "Appboy") {
            mainPresenter?.doHandleBrazeNotification()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving only an existing delegate avoids building one just to write an empty state.
        if (returnableResultDelegateLazyDelegate.isInitialized()) {
            outState.putBoolean(STATE_HAS_REQUEST_DELEGATE, true)
            returnableResultDelegate.onSave(outState)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reading the lazy property creates the delegate if it does not exist yet, so a result
        // that arrives after process death still reaches a delegate, restored in onCreate.
        returnableResultDelegate.onActivityResult(requestCode, resultCode, data)
    }

    private fun navigateToTopFragment(fragment: Fragment) {
        // With a null name and the INCLUSIVE flag, every back stack entry is popped. The pop is
        // queued, and it runs before the replace below because transactions run in the order they
        // were queued.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // The four animators are enter, exit, popEnter and popExit, so the fade also plays when a
        // transaction is reversed.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.animator.fade_in,
                R.animator.fade_out,
                R.animator.fade_in,
                R.animator.fade_out
            )
            .replace(R.id.content, fragment)
            .commit()
    }

    private fun navigateToFragment(fragment: Fragment) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.content)

        val ft = supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.animator.fade_in,
                R.animator.fade_out,
                R.animator.fade_in,
                R.animator.fade_out
            )
        // The current screen is hidden, not removed, so its view and state stay alive. Popping
        // this entry removes the new fragment and shows the hidden one again.
        if (currentFragment != null) {
            ft.hide(currentFragment)
        }

        ft.add(R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onBackPressed() {
        // The overlay is handled first: while one is showing, a back press only removes it.
        if (hideCustomDialog()) {
            return
        }
        // The presenter returns true to consume the press, for example to stay on the screen;
        // false or a missing presenter falls through to the default pop.
        if (currentScreenFragment?.presenter?.onBackPressed() == true) {
            return
        }

        super.onBackPressed()
    }

    override fun popBackStackImmediate() {
        // Unlike the queued pops above, this runs the pop at once, so the previous screen is
        // visible when the call returns.
        supportFragmentManager.popBackStackImmediate()
    }

    override fun requestRuntimePermissions(requestCode: Int, requiredPermissions: List<Permission>): Boolean {
        // Missing permissions are only counted; if any one is missing, the whole required list is
        // requested, not only the missing ones.
        val missingPermissions = requiredPermissions.filter {
            ActivityCompat.checkSelfPermission(
                this,
                it.androidPermission) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isEmpty()) {
            // Everything is already granted, so report the result right away
            (this as? MainActivity)?.mainPresenter?.onPermissionResult(requestCode, requiredPermissions.map { it to true })
        } else {
            // The outcome comes back through onRequestPermissionsResult with the same requestCode.
            ActivityCompat.requestPermissions(this, requiredPermissions.map { it.androidPermission }.toTypedArray(), requestCode)
        }

        // True means every permission was already granted and the result has already been sent;
        // false means a system dialog is pending.
        return missingPermissions.isEmpty()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each returned string is mapped back to the Permission entry with the same
        // androidPermission; first() throws if no entry matches. The grant flag is read from the
        // same position in grantResults. An interrupted request can deliver empty arrays, which
        // gives an empty result list.
        val results = permissions.map {
            Permission.values().first { permission ->
                permission.androidPermission == it
            } to (grantResults[permissions.indexOf(it)] == PackageManager.PERMISSION_GRANTED)
        }

        (this as? MainActivity)?.mainPresenter?.onPermissionResult(requestCode, results)
    }

    override fun clearStackToMain() {
        // Pops every back stack entry, leaving whatever fragment sat in the container below them,
        // such as the one placed by navigateToTopFragment.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun navigateToAbout() {
        navigateToFragment(AboutFragment())
    }

    override fun navigateToAccessRequests() {
        navigateToFragment(AccessRequestsFragment())
    }

    override fun navigateToApplications(childId: String) {
        // newInstance() goes through reflection, so the fragment class needs a public no-argument
        // constructor; the child id is passed under the shared "EXTRA_STRING" key.
        navigateToFragment(ApplicationsFragment::class.java.newInstance().apply {
            arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
        })
    }

    override fun navigateToAvatarAndProfile(childId: String) {
        navigateToFragment(
            AvatarProfileFragment::class.java.newInstance().apply {
                arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
            }
        )
    }

    override fun navigateToBack(force: Boolean) {
        // With force, BaseActivity's back handling runs directly, skipping the overlay and
        // presenter checks in this class's onBackPressed.
        if (force) {
            super.onBackPressed()
        } else {
            onBackPressed()
        }
    }

    override fun navigateToBilling(force: Boolean) {
        BillingController.startBillingFlow(this, force)
    }

    override fun navigateToCapturePhoto(requestCode: Int) {
        returnableResultDelegate.captureImage(requestCode)
    }

    override fun navigateToCapturePhotoPermission(requestCode: Int) {
        // The boolean result is ignored; the caller gets the outcome through the presenter's
        // onPermissionResult with this requestCode.
        requestRuntimePermissions(requestCode, listOf(Permission.CAMERA))
    }

    override fun navigateToChangePassword() {
        navigateToFragment(PasswordFragment())
    }

    override fun navigateToChildContent(childId: String) {
        navigateToFragment(
            ChildContentFragment::class.java.newInstance().apply {
                arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
            }
        )
    }

    override fun navigateToChildRestrictions(childId: String) {
        navigateToFragment(
            ProfileSettingsFragment::class.java.newInstance().apply {
                arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
            }
        )
    }

    override fun navigateToContentFilters(childId: String) {
        val screen = ContentFiltersFragment()
        screen.arguments = Bundle()
        screen.arguments?.putString("EXTRA_STRING", childId)

        navigateToFragment(screen)
    }

    override fun navigateToCountries() {
        navigateToFragment(CountriesFragment())
    }

    override fun navigateToCustomContentFilterEdit(childId: String, categoryId: String?) {
        // toInt() throws NumberFormatException on a non-numeric id. A null categoryId puts no
        // EXTRA_INT in the arguments, for example to create a new filter, while "12" stores 12.
        val filterId = categoryId?.toInt()

        val fragment = CreateOrEditFilterFragment::class.java.newInstance()

        val bundle = Bundle().apply {
            putString("EXTRA_STRING", childId)
            filterId?.let { putInt("EXTRA_INT", it) }
        }

        fragment.arguments = bundle

        navigateToFragment(fragment)
    }

    override fun navigateToCustomContentFilters(childId: String) {
        val screen = CustomContentFiltersFragment()
        screen.arguments = Bundle()
        screen.arguments?.putString("EXTRA_STRING", childId)

        navigateToFragment(screen)
    }

    override fun navigateToCustomDialog(view: View) {
        // When the container is missing, nothing is shown.
        val group = findViewById<ViewGroup>(R.id.content)
        if (group != null) {
            // With attachToRoot set to true, inflate returns the container itself, so
            // customDialogRoot is looked up by id inside R.id.content.
            val layoutWrapper = LayoutInflater
                .from(this)
                .inflate(R.layout.include_custom_dialog, group, true)

            // The overlay starts fully transparent before fadeIn is called.
            layoutWrapper.customDialogRoot.alpha = 0f
            layoutWrapper.customDialogRoot.addView(view)

            // addView has given the view layout params by now. Wrap-content height with bottom
            // gravity pins the passed view to the bottom edge, and the cast requires FrameLayout
            // params.
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            (view.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM

            layoutWrapper.customDialogRoot.fadeIn()
            // A tap on the overlay root removes it, just as the back button does.
            layoutWrapper.customDialogRoot.setOnClickListener {
                hideCustomDialog()
            }
        }
    }

    override fun navigateToDevicesAndDeviceStatus(childId: String) {
        navigateToFragment(
            DevicesAndStatusFragment::class.java.newInstance().apply {
                arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
            }
        )
    }

    override fun navigateToEditNamedLocation(locationId: String, isNamedLocation: Boolean) {
        val screen = NamedLocationsEditFragment()
        screen.arguments = Bundle()
        screen.arguments?.putString("EXTRA_STRING", locationId)
        // The boolean is stored as an int: 1 for a named location, 0 otherwise.
        screen.arguments?.putInt("EXTRA_INT", if (isNamedLocation) 1 else 0)

        navigateToFragment(screen)
    }

    override fun navigateToEvents() {
        navigateToTopFragment(EventsFragment())
    }

    override fun navigateToEventsChecked() {
        val activity = this as? MainActivity
        // Nothing happens unless this is a MainActivity with a current presenter, a group id is
        // set, and the user isn't on the splash, intro, sizzle or sign-in screens, so those flows
        // are not cut short.
        activity?.currentScreenPresenter?.let { presenter ->
            if (ParentController.groupId != null
                && presenter !is SplashContract.Presenter
                && presenter !is IntroAnimationContract.Presenter
                && presenter !is SizzleContract.Presenter
                && presenter !is SignInContract.Presenter) {
                navigateToEvents()
            }
        }
    }

    override fun navigateToGeneralSettings() {
        navigateToFragment(GeneralSettingsFragment())
    }

    override fun navigateToInstalls() {
        navigateToFragment(InstallsFragment())
    }

    override fun navigateToIntroAnimation() {
        navigateToTopFragment(IntroAnimationFragment())
    }

    override fun navigateToNamedLocations() {
        navigateToFragment(NamedLocationsFragment())
    }

    override fun navigateToOpenPhoto(requestCode: Int) {
        returnableResultDelegate.openImage(requestCode)
    }

    override fun navigateToSchedule(childId: String) {
        navigateToFragment(ScheduleFragment::class.java.newInstance().apply {
            arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
        })
    }

    override fun navigateToScheduleEdit(childId: String, initialDay: Int) {
        val screen = ScheduleEditFragment()
        screen.arguments = Bundle()
        screen.arguments?.putString("EXTRA_STRING", childId)
        screen.arguments?.putInt("EXTRA_INT", initialDay)

        navigateToFragment(screen)
    }

    override fun navigateToSignIn() {
        navigateToTopFragment(SignInFragment())
    }

    override fun navigateToSizzle(sizzleType: SizzleType) {
        // The enum is passed by its name string, so the receiving screen must match it against the
        // constant names.
        val sizzleTypeString = sizzleType.name

        navigateToTopFragment(SizzleFragment::class.java.newInstance().apply {
            arguments = Bundle().apply { putString("EXTRA_STRING", sizzleTypeString) }
        })
    }

    override fun navigateToSocialMediaProtection(childId: String) {
        navigateToFragment(SocialMediaFragment::class.java.newInstance().apply {
            arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
        })
    }

    override fun navigateToSplash() {
        navigateToTopFragment(SplashFragment())
    }

    override fun navigateToSubscription() {
        navigateToFragment(SubscriptionFragment())
    }

    override fun navigateToTimeLimitToday(childId: String) {
        val screen = TimeLimitTodayFragment::class.java.newInstance()
        val bundle = Bundle().apply {
            putString("EXTRA_STRING", childId)
        }
        screen.arguments = bundle

        navigateToFragment(screen)
    }

    override fun navigateToTimeLimitWeekly(childId: String, initialDay: Int) {
        val screen = TimeLimitWeeklyFragment::class.java.newInstance()
        val bundle = Bundle().apply {
            putString("EXTRA_STRING", childId)
            putInt("EXTRA_INT", initialDay)
        }
        screen.arguments = bundle

        navigateToFragment(screen)
    }

    override fun navigateToWebBrowserUrl(url: String) {
        try {
            // An exception from startActivity, such as no app able to handle the URL, is logged
            // instead of crashing; a null message is logged as an empty string.
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        } catch (e: Exception) {
            Logger.logError(this, e.message ?: "")
        }
    }

    override fun navigateToWebsites(childId: String) {
        navigateToFragment(WebsitesFragment::class.java.newInstance().apply {
            arguments = Bundle().apply { putString("EXTRA_STRING", childId) }
        })
    }

    override fun hideCustomDialog(): Boolean {
        // findViewById returns the first match, so each call removes one overlay. The true result
        // lets onBackPressed consume the press.
        findViewById<View>(R.id.customDialogRoot)?.let { networkCrashRoot ->
            (networkCrashRoot.parent as ViewGroup).removeView(networkCrashRoot)
            return true
        }
        return false
    }

    private companion object {
        /**
         * Bundle key that marks whether the result delegate's state was saved.
         */
        const val STATE_HAS_REQUEST_DELEGATE = "hasRequestDelegate"
    }
}
