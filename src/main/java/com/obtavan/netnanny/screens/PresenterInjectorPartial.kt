package com.obtavan.netnanny.screens

import androidx.fragment.app.Fragment
import com.obtavan.netnanny.screens.childcontent.ChildContentFragment
import com.obtavan.netnanny.screens.childcontent.ChildContentPresenter
import com.obtavan.netnanny.screens.childcontent.alerts.AlertsFragment
import com.obtavan.netnanny.screens.childcontent.alerts.AlertsPresenter
import com.obtavan.netnanny.screens.childcontent.locationhistory.LocationHistoryFragment
import com.obtavan.netnanny.screens.childcontent.locationhistory.LocationHistoryPresenter
import com.obtavan.netnanny.screens.childcontent.screentime.ScreenTimeFragment
import com.obtavan.netnanny.screens.childcontent.screentime.ScreenTimePresenter
import com.obtavan.netnanny.screens.childcontent.searches.SearchesFragment
import com.obtavan.netnanny.screens.childcontent.searches.SearchesPresenter
import com.obtavan.netnanny.screens.childcontent.youtube.YoutubeFragment
import com.obtavan.netnanny.screens.childcontent.youtube.YoutubePresenter
import com.obtavan.netnanny.screens.childcontent.youtube.youtubesearches.YoutubeSearchesFragment
import com.obtavan.netnanny.screens.childcontent.youtube.youtubesearches.YoutubeSearchesPresenter
import com.obtavan.netnanny.screens.childcontent.youtube.youtubeseen.YoutubeSeenFragment
import com.obtavan.netnanny.screens.childcontent.youtube.youtubeseen.YoutubeSeenPresenter
import com.obtavan.netnanny.screens.currentrule.CurrentRuleFragment
import com.obtavan.netnanny.screens.currentrule.CurrentRulePresenter
import com.obtavan.netnanny.screens.timeinfo.TimeInfoFragment
import com.obtavan.netnanny.screens.timeinfo.TimeInfoPresenter
import com.obtavan.netnanny.screens.timelimittoday.TimeLimitTodayFragment
import com.obtavan.netnanny.screens.timelimittoday.TimeLimitTodayPresenter
import com.obtavan.netnanny.screens.timelimitweekly.TimeLimitWeeklyFragment
import com.obtavan.netnanny.screens.timelimitweekly.TimeLimitWeeklyPresenter
import com.obtavan.netnanny.screens.applications.ApplicationsFragment
import com.obtavan.netnanny.screens.applications.ApplicationsPresenter
import com.obtavan.netnanny.screens.avatarprofile.AvatarProfileFragment
import com.obtavan.netnanny.screens.avatarprofile.AvatarProfilePresenter
import com.obtavan.netnanny.screens.contentfilters.ContentFiltersFragment
import com.obtavan.netnanny.screens.contentfilters.ContentFiltersPresenter
import com.obtavan.netnanny.screens.customcontentfilters.CustomContentFiltersFragment
import com.obtavan.netnanny.screens.customcontentfilters.CustomContentFiltersPresenter
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterFragment
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterPresenter
import com.obtavan.netnanny.screens.devicesandstatus.DevicesAndStatusFragment
import com.obtavan.netnanny.screens.devicesandstatus.DevicesAndStatusPresenter
import com.obtavan.netnanny.screens.installs.InstallsFragment
import com.obtavan.netnanny.screens.installs.InstallsPresenter
import com.obtavan.netnanny.screens.protectedsocialmedia.SocialMediaFragment
import com.obtavan.netnanny.screens.protectedsocialmedia.SocialMediaPresenter
import com.obtavan.netnanny.screens.websites.WebsitesFragment
import com.obtavan.netnanny.screens.websites.WebsitesPresenter
import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.screens.about.AboutFragment
import com.obtavan.netnanny.screens.about.AboutPresenter
import com.obtavan.netnanny.screens.accessrequests.AccessRequestsFragment
import com.obtavan.netnanny.screens.accessrequests.AccessRequestsPresenter
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.profilesettings.ProfileSettingsFragment
import com.obtavan.netnanny.screens.profilesettings.ProfileSettingsPresenter
import com.obtavan.netnanny.screens.countries.CountriesFragment
import com.obtavan.netnanny.screens.countries.CountriesPresenter
import com.obtavan.netnanny.screens.events.EventsFragment
import com.obtavan.netnanny.screens.events.EventsPresenter
import com.obtavan.netnanny.screens.events.childrenlist.ChildrenListFragment
import com.obtavan.netnanny.screens.events.childrenlist.ChildrenListPresenter
import com.obtavan.netnanny.screens.events.childrenlist.childitem.ChildItemFragment
import com.obtavan.netnanny.screens.events.childrenlist.childitem.ChildItemPresenter
import com.obtavan.netnanny.screens.events.feeds.FeedsFragment
import com.obtavan.netnanny.screens.events.feeds.FeedsPresenter
import com.obtavan.netnanny.screens.events.location.LocationFragment
import com.obtavan.netnanny.screens.events.location.LocationPresenter
import com.obtavan.netnanny.screens.events.toolbar.ToolbarFragment
import com.obtavan.netnanny.screens.events.toolbar.ToolbarPresenter
import com.obtavan.netnanny.screens.generalsettings.GeneralSettingsFragment
import com.obtavan.netnanny.screens.generalsettings.GeneralSettingsPresenter
import com.obtavan.netnanny.screens.generalsettings.password.PasswordFragment
import com.obtavan.netnanny.screens.generalsettings.password.PasswordPresenter
import com.obtavan.netnanny.screens.introanimation.IntroAnimationFragment
import com.obtavan.netnanny.screens.introanimation.IntroAnimationPresenter
import com.obtavan.netnanny.screens.namedlocations.NamedLocationsFragment
import com.obtavan.netnanny.screens.namedlocations.NamedLocationsPresenter
import com.obtavan.netnanny.screens.namedlocationsedit.NamedLocationsEditFragment
import com.obtavan.netnanny.screens.namedlocationsedit.NamedLocationsEditPresenter
import com.obtavan.netnanny.screens.schedule.ScheduleFragment
import com.obtavan.netnanny.screens.schedule.SchedulePresenter
import com.obtavan.netnanny.screens.scheduleedit.ScheduleEditFragment
import com.obtavan.netnanny.screens.scheduleedit.ScheduleEditPresenter
import com.obtavan.netnanny.screens.signin.SignInFragment
import com.obtavan.netnanny.screens.signin.SignInPresenter
import com.obtavan.netnanny.screens.sizzle.SizzleFragment
import com.obtavan.netnanny.screens.sizzle.SizzlePresenter
import com.obtavan.netnanny.screens.splash.SplashFragment
import com.obtavan.netnanny.screens.splash.SplashPresenter
import com.obtavan.netnanny.screens.subscriptions.SubscriptionFragment
import com.obtavan.netnanny.screens.subscriptions.SubscriptionPresenter
import kotlin.reflect.KClass

/**
 * Transitional: PresenterInjector.kt names every screen, so it stays out of the build until they all
 * compile. Until then this one holds the rules of the screens in the build (copy a screen's bind line
 * here when it comes in), and it is deleted when PresenterInjector.kt comes in.
 */
object PresenterInjector {

    class Injector private constructor(private val map: Map<KClass<out BaseFragment<*>>, (Fragment, Any?) -> Unit>) {

        class Builder {
            private val map: MutableMap<KClass<out BaseFragment<*>>, (Fragment, Any?) -> Unit> = mutableMapOf()

            @Suppress("UNCHECKED_CAST")
            fun <F : BaseFragment<*>, P> bind(fragmentClass: KClass<out F>, connection: (F, P) -> Unit): Builder {
                map[fragmentClass] = { f, o -> connection(f as F, o as P) }
                return this
            }

            fun build(): Injector = Injector(map)
        }

        fun injectPresenter(fragment: BaseFragment<*>) = injectPresenter(fragment, Unit)

        fun <T> injectPresenter(fragment: BaseFragment<*>, args: T) {
            if (fragment.presenter == null) map[fragment::class]?.invoke(fragment, args)
        }
    }

    private val injector: Injector = Injector.Builder()
        .bind(AlertsFragment::class) { f: AlertsFragment, childId: String -> f.attachPresenter(AlertsPresenter(f, childId)) }
        .bind(ChildContentFragment::class) { f: ChildContentFragment, childId: String -> f.attachPresenter(ChildContentPresenter(f, childId)) }
        .bind(ChildItemFragment::class) { f: ChildItemFragment, childId: String -> f.attachPresenter(ChildItemPresenter(f, childId)) }
        .bind(ChildrenListFragment::class) { f: ChildrenListFragment, _: Unit -> f.attachPresenter(ChildrenListPresenter(f)) }
        .bind(EventsFragment::class) { f: EventsFragment, _: Unit -> f.attachPresenter(EventsPresenter(f)) }
        .bind(CurrentRuleFragment::class) { f: CurrentRuleFragment, args: Pair<String, String> -> f.attachPresenter(CurrentRulePresenter(f, args)) }
        .bind(LocationHistoryFragment::class) { f: LocationHistoryFragment, childId: String -> f.attachPresenter(LocationHistoryPresenter(f, childId)) }
        .bind(ScreenTimeFragment::class) { f: ScreenTimeFragment, childId: String -> f.attachPresenter(ScreenTimePresenter(f, childId)) }
        .bind(SearchesFragment::class) { f: SearchesFragment, childId: String -> f.attachPresenter(SearchesPresenter(f, childId)) }
        .bind(TimeInfoFragment::class) { f: TimeInfoFragment, args: Pair<String, String> -> f.attachPresenter(TimeInfoPresenter(f, args)) }
        .bind(TimeLimitTodayFragment::class) { f: TimeLimitTodayFragment, childId: String -> f.attachPresenter(TimeLimitTodayPresenter(f, childId)) }
        .bind(TimeLimitWeeklyFragment::class) { f: TimeLimitWeeklyFragment, args: Pair<String, Int> -> f.attachPresenter(TimeLimitWeeklyPresenter(f, args)) }
        .bind(YoutubeFragment::class) { f: YoutubeFragment, childId: String -> f.attachPresenter(YoutubePresenter(f, childId)) }
        .bind(YoutubeSearchesFragment::class) { f: YoutubeSearchesFragment, childId: String -> f.attachPresenter(YoutubeSearchesPresenter(f, childId)) }
        .bind(YoutubeSeenFragment::class) { f: YoutubeSeenFragment, childId: String -> f.attachPresenter(YoutubeSeenPresenter(f, childId)) }
        .bind(ApplicationsFragment::class) { f: ApplicationsFragment, childId: String -> f.attachPresenter(ApplicationsPresenter(f, childId)) }
        .bind(AvatarProfileFragment::class) { f: AvatarProfileFragment, childId: String -> f.attachPresenter(AvatarProfilePresenter(f, childId)) }
        .bind(ContentFiltersFragment::class) { f: ContentFiltersFragment, childId: String -> f.attachPresenter(ContentFiltersPresenter(f, childId)) }
        .bind(CreateOrEditFilterFragment::class) { f: CreateOrEditFilterFragment, args: Pair<String, Int> -> f.attachPresenter(CreateOrEditFilterPresenter(f, args)) }
        .bind(CustomContentFiltersFragment::class) { f: CustomContentFiltersFragment, childId: String -> f.attachPresenter(CustomContentFiltersPresenter(f, childId)) }
        .bind(DevicesAndStatusFragment::class) { f: DevicesAndStatusFragment, childId: String -> f.attachPresenter(DevicesAndStatusPresenter(f, childId)) }
        .bind(InstallsFragment::class) { f: InstallsFragment, _: Unit -> f.attachPresenter(InstallsPresenter(f)) }
        .bind(SocialMediaFragment::class) { f: SocialMediaFragment, childId: String -> f.attachPresenter(SocialMediaPresenter(f, childId)) }
        .bind(WebsitesFragment::class) { f: WebsitesFragment, childId: String -> f.attachPresenter(WebsitesPresenter(f, childId)) }
        .bind(AboutFragment::class) { f: AboutFragment, _: Unit -> f.attachPresenter(AboutPresenter(f)) }
        .bind(AccessRequestsFragment::class) { f: AccessRequestsFragment, _: Unit -> f.attachPresenter(AccessRequestsPresenter(f)) }
        .bind(CountriesFragment::class) { f: CountriesFragment, _: Unit -> f.attachPresenter(CountriesPresenter(f)) }
        .bind(FeedsFragment::class) { f: FeedsFragment, _: Unit -> f.attachPresenter(FeedsPresenter(f)) }
        .bind(GeneralSettingsFragment::class) { f: GeneralSettingsFragment, _: Unit -> f.attachPresenter(GeneralSettingsPresenter(f)) }
        .bind(IntroAnimationFragment::class) { f: IntroAnimationFragment, _: Unit -> f.attachPresenter(IntroAnimationPresenter(f)) }
        .bind(LocationFragment::class) { f: LocationFragment, _: Unit -> f.attachPresenter(LocationPresenter(f)) }
        .bind(NamedLocationsEditFragment::class) { f: NamedLocationsEditFragment, args: Pair<String, Int> -> f.attachPresenter(NamedLocationsEditPresenter(f, args)) }
        .bind(NamedLocationsFragment::class) { f: NamedLocationsFragment, _: Unit -> f.attachPresenter(NamedLocationsPresenter(f)) }
        .bind(PasswordFragment::class) { f: PasswordFragment, _: Unit -> f.attachPresenter(PasswordPresenter(f)) }
        .bind(ScheduleEditFragment::class) { f: ScheduleEditFragment, args: Pair<String, Int> -> f.attachPresenter(ScheduleEditPresenter(f, args)) }
        .bind(ScheduleFragment::class) { f: ScheduleFragment, childId: String -> f.attachPresenter(SchedulePresenter(f, childId)) }
        .bind(SignInFragment::class) { f: SignInFragment, _: Unit -> f.attachPresenter(SignInPresenter(f)) }
        .bind(SizzleFragment::class) { f: SizzleFragment, p: SizzleType -> f.attachPresenter(SizzlePresenter(f, p)) }
        .bind(SplashFragment::class) { f: SplashFragment, _: Unit -> f.attachPresenter(SplashPresenter(f)) }
        .bind(SubscriptionFragment::class) { f: SubscriptionFragment, _: Unit -> f.attachPresenter(SubscriptionPresenter(f)) }
        .bind(ToolbarFragment::class) { f: ToolbarFragment, _: Unit -> f.attachPresenter(ToolbarPresenter(f)) }
        .bind(ProfileSettingsFragment::class) { f: ProfileSettingsFragment, childId: String -> f.attachPresenter(ProfileSettingsPresenter(f, childId)) }
        .build()

    fun getInstance(): Injector = injector
}
