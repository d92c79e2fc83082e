/*
 * Keeps one table that maps each screen fragment class to a rule that builds that screen's
 * presenter and attaches it to the fragment. A Builder collects typed bind rules, stores them
 * under one untyped (Fragment, Any?) signature, and hands the table to an Injector. The object
 * builds its single injector the first time it is used, and getInstance returns it. Callers pass a
 * fragment and, if its binding needs one, an argument. The rule is found by the fragment's exact
 * runtime class and runs only when the fragment has no presenter yet.
 */
package com.obtavan.netnanny.screens

import androidx.fragment.app.Fragment
import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.screens.about.AboutFragment
import com.obtavan.netnanny.screens.about.AboutPresenter
import com.obtavan.netnanny.screens.accessrequests.AccessRequestsFragment
import com.obtavan.netnanny.screens.accessrequests.AccessRequestsPresenter
import com.obtavan.netnanny.screens.applications.ApplicationsFragment
import com.obtavan.netnanny.screens.applications.ApplicationsPresenter
import com.obtavan.netnanny.screens.avatarprofile.AvatarProfileFragment
import com.obtavan.netnanny.screens.avatarprofile.AvatarProfilePresenter
import com.obtavan.netnanny.screens.base.BaseFragment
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
import com.obtavan.netnanny.screens.contentfilters.ContentFiltersFragment
import com.obtavan.netnanny.screens.contentfilters.ContentFiltersPresenter
import com.obtavan.netnanny.screens.countries.CountriesFragment
import com.obtavan.netnanny.screens.countries.CountriesPresenter
import com.obtavan.netnanny.screens.currentrule.CurrentRuleFragment
import com.obtavan.netnanny.screens.currentrule.CurrentRulePresenter
import com.obtavan.netnanny.screens.customcontentfilters.CustomContentFiltersFragment
import com.obtavan.netnanny.screens.customcontentfilters.CustomContentFiltersPresenter
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterFragment
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterPresenter
import com.obtavan.netnanny.screens.devicesandstatus.DevicesAndStatusFragment
import com.obtavan.netnanny.screens.devicesandstatus.DevicesAndStatusPresenter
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
import com.obtavan.netnanny.screens.installs.InstallsFragment
import com.obtavan.netnanny.screens.installs.InstallsPresenter
import com.obtavan.netnanny.screens.introanimation.IntroAnimationFragment
import com.obtavan.netnanny.screens.introanimation.IntroAnimationPresenter
import com.obtavan.netnanny.screens.namedlocations.NamedLocationsFragment
import com.obtavan.netnanny.screens.namedlocations.NamedLocationsPresenter
import com.obtavan.netnanny.screens.namedlocationsedit.NamedLocationsEditFragment
import com.obtavan.netnanny.screens.namedlocationsedit.NamedLocationsEditPresenter
import com.obtavan.netnanny.screens.profilesettings.ProfileSettingsFragment
import com.obtavan.netnanny.screens.profilesettings.ProfileSettingsPresenter
import com.obtavan.netnanny.screens.protectedsocialmedia.SocialMediaFragment
import com.obtavan.netnanny.screens.protectedsocialmedia.SocialMediaPresenter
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
import com.obtavan.netnanny.screens.timeinfo.TimeInfoFragment
import com.obtavan.netnanny.screens.timeinfo.TimeInfoPresenter
import com.obtavan.netnanny.screens.timelimittoday.TimeLimitTodayFragment
import com.obtavan.netnanny.screens.timelimittoday.TimeLimitTodayPresenter
import com.obtavan.netnanny.screens.timelimitweekly.TimeLimitWeeklyFragment
import com.obtavan.netnanny.screens.timelimitweekly.TimeLimitWeeklyPresenter
import com.obtavan.netnanny.screens.websites.WebsitesFragment
import com.obtavan.netnanny.screens.websites.WebsitesPresenter
import kotlin.reflect.KClass

/**
 * Holds the one shared injector; every binding is declared once in the builder chain below, so a
 * new screen needs a bind entry there to get a presenter.
 */
object PresenterInjector {

    /**
     * The private constructor means an Injector can only come from Builder.build. The map keys are
     * exact fragment classes and the values are the erased rules made by bind.
     */
    class Injector private constructor(private val map: Map<KClass<out BaseFragment<*>>, (Fragment, Any?) -> Unit>) {

        /**
         * Collects bindings in a mutable map until build is called; each bind call returns the
         * same builder so the calls can be chained.
         */
        class Builder {

            /**
             * Keyed by the concrete fragment class, which is the class that injectPresenter later
             * looks up with fragment::class.
             */
            private val map: MutableMap<KClass<out BaseFragment<*>>, (Fragment, Any?) -> Unit> = mutableMapOf()

            /**
             * F is the concrete fragment type and P is the argument the presenter constructor
             * needs (Unit, a String child id, a Pair or a SizzleType below). For example, the
             * AlertsFragment binding stores a rule that, given an AlertsFragment and "c1",
             * attaches AlertsPresenter(f, "c1"). The casts are unchecked, so a wrong argument type
             * is not caught here; it fails with a ClassCastException only when the rule runs.
             */
            fun <F : BaseFragment<*>, P> bind(fragmentClass: KClass<out F>, connection: (F, P) -> Unit): Builder {

                // Wraps the typed connection so it can be stored under the untyped signature
                val rule: (Fragment, Any?) -> Unit = { f, o -> connection(f as F, o as P) }

                // Binding the same class twice keeps only the later rule, because the map
                // assignment overwrites the earlier one.
                map[fragmentClass] = rule

                // Returning the builder itself is what lets the chain in the injector field read
                // as one expression ending in build.
                return this
            }

            /**
             * The builder's own map is passed on without a copy, so the Injector reads the same
             * instance the builder filled.
             */
            fun build(): Injector = Injector(map)
        }

        /**
         * Use this form only for fragments whose binding declares a Unit argument, because Unit is
         * what gets passed. If the binding expects a String or a Pair, the cast inside the rule
         * fails at run time.
         */
        fun injectPresenter(fragment: BaseFragment<*>) {

            // If the fragment already reports a presenter, nothing is built, so repeated calls do
            // not replace or duplicate its presenter.
            if (fragment.presenter == null) {

                // The lookup uses the exact runtime class, so a subclass of a bound fragment finds
                // no rule unless it has its own binding.
                val function = map[fragment::class]

                // If no rule is found the safe call does nothing, so the fragment is left with no
                // presenter and no error is raised.
                function?.invoke(fragment, Unit)
            }
        }

        /**
         * args must match the type the fragment's binding declares: a child id String, a
         * Pair<String, Int>, a Pair<String, String> or a SizzleType. T is not tied to that type at
         * compile time. For a Pair, the cast checks only the Pair class, not the types of its
         * elements, so a Pair of the wrong element types gets through to the presenter
         * constructor.
         */
        fun <T> injectPresenter(fragment: BaseFragment<*>, args: T) {

            // Same rule as the one-argument form: a fragment that already reports a presenter
            // keeps it, and args is ignored.
            if (fragment.presenter == null) {

                // Found by exact runtime class, just as in the one-argument form.
                val function = map[fragment::class]

                // args is passed on as Any?, and the rule casts it to the binding's declared type
                // before it builds the presenter.
                function?.invoke(fragment, args)
            }
        }
    }

    /**
     * Built once, when the object is initialized. Each lambda gives its argument type in its
     * parameter list: screens that need no input take Unit, per-child screens take a String child
     * id, and a few take a Pair or a SizzleType. That declared type is the contract the caller of
     * injectPresenter must follow.
     */
    private val injector: Injector = Injector.Builder()
        .bind(AboutFragment::class) { f: AboutFragment, _: Unit -> f.attachPresenter(AboutPresenter(f)) }
        .bind(AccessRequestsFragment::class) { f: AccessRequestsFragment, _: Unit -> f.attachPresenter(AccessRequestsPresenter(f)) }
        .bind(AlertsFragment::class) { f: AlertsFragment, childId: String -> f.attachPresenter(AlertsPresenter(f, childId)) }
        .bind(ApplicationsFragment::class) { f: ApplicationsFragment, childId: String -> f.attachPresenter(ApplicationsPresenter(f, childId)) }
        .bind(AvatarProfileFragment::class) { f: AvatarProfileFragment, childId: String -> f.attachPresenter(AvatarProfilePresenter(f, childId)) }
        .bind(ChildContentFragment::class) { f: ChildContentFragment, childId: String -> f.attachPresenter(ChildContentPresenter(f, childId)) }
        .bind(ChildItemFragment::class) { f: ChildItemFragment, childId: String -> f.attachPresenter(ChildItemPresenter(f, childId)) }
        .bind(ChildrenListFragment::class) { f: ChildrenListFragment, _: Unit -> f.attachPresenter(ChildrenListPresenter(f)) }
        .bind(ContentFiltersFragment::class) { f: ContentFiltersFragment, childId: String -> f.attachPresenter(ContentFiltersPresenter(f, childId)) }
        .bind(CountriesFragment::class) { f: CountriesFragment, _: Unit -> f.attachPresenter(CountriesPresenter(f)) }
        .bind(CreateOrEditFilterFragment::class) { f: CreateOrEditFilterFragment, args: Pair<String, Int> -> f.attachPresenter(CreateOrEditFilterPresenter(f, args)) }
        .bind(CustomContentFiltersFragment::class) { f: CustomContentFiltersFragment, childId: String -> f.attachPresenter(CustomContentFiltersPresenter(f, childId)) }
        .bind(CurrentRuleFragment::class) { f: CurrentRuleFragment, args: Pair<String, String> -> f.attachPresenter(CurrentRulePresenter(f, args)) }
        .bind(DevicesAndStatusFragment::class) { f: DevicesAndStatusFragment, childId: String -> f.attachPresenter(DevicesAndStatusPresenter(f, childId)) }
        .bind(EventsFragment::class) { f: EventsFragment, _: Unit -> f.attachPresenter(EventsPresenter(f)) }
        .bind(GeneralSettingsFragment::class) { f: GeneralSettingsFragment, _: Unit -> f.attachPresenter(GeneralSettingsPresenter(f)) }
        .bind(InstallsFragment::class) { f: InstallsFragment, _: Unit -> f.attachPresenter(InstallsPresenter(f)) }
        .bind(IntroAnimationFragment::class) { f: IntroAnimationFragment, _: Unit -> f.attachPresenter(IntroAnimationPresenter(f)) }
        .bind(LocationFragment::class) { f: LocationFragment, _: Unit -> f.attachPresenter(LocationPresenter(f)) }
        .bind(LocationHistoryFragment::class) { f: LocationHistoryFragment, childId: String -> f.attachPresenter(LocationHistoryPresenter(f, childId)) }
        .bind(FeedsFragment::class) { f: FeedsFragment, _: Unit -> f.attachPresenter(FeedsPresenter(f)) }
        .bind(NamedLocationsFragment::class) { f: NamedLocationsFragment, _: Unit -> f.attachPresenter(NamedLocationsPresenter(f)) }
        .bind(NamedLocationsEditFragment::class) { f: NamedLocationsEditFragment, args: Pair<String, Int> -> f.attachPresenter(NamedLocationsEditPresenter(f, args)) }
        .bind(PasswordFragment::class) { f: PasswordFragment, _: Unit -> f.attachPresenter(PasswordPresenter(f)) }
        .bind(ProfileSettingsFragment::class) { f: ProfileSettingsFragment, childId: String -> f.attachPresenter(ProfileSettingsPresenter(f, childId)) }
        .bind(ScheduleFragment::class) { f: ScheduleFragment, childId: String -> f.attachPresenter(SchedulePresenter(f, childId)) }
        .bind(ScheduleEditFragment::class) { f: ScheduleEditFragment, args: Pair<String, Int> -> f.attachPresenter(ScheduleEditPresenter(f, args)) }
        .bind(ScreenTimeFragment::class) { f: ScreenTimeFragment, childId: String -> f.attachPresenter(ScreenTimePresenter(f, childId)) }
        .bind(SearchesFragment::class) { f: SearchesFragment, childId: String -> f.attachPresenter(SearchesPresenter(f, childId)) }
        .bind(SignInFragment::class) { f: SignInFragment, _: Unit -> f.attachPresenter(SignInPresenter(f)) }
        .bind(SizzleFragment::class) { f: SizzleFragment, p: SizzleType -> f.attachPresenter(SizzlePresenter(f, p)) }
        .bind(SocialMediaFragment::class) { f: SocialMediaFragment, childId: String -> f.attachPresenter(SocialMediaPresenter(f, childId)) }
        .bind(SplashFragment::class) { f: SplashFragment, _: Unit -> f.attachPresenter(SplashPresenter(f)) }
        .bind(SubscriptionFragment::class) { f: SubscriptionFragment, _: Unit -> f.attachPresenter(SubscriptionPresenter(f)) }
        .bind(TimeInfoFragment::class) { f: TimeInfoFragment, args: Pair<String, String> -> f.attachPresenter(TimeInfoPresenter(f, args)) }
        .bind(TimeLimitTodayFragment::class) { f: TimeLimitTodayFragment, childId: String -> f.attachPresenter(TimeLimitTodayPresenter(f, childId)) }
        .bind(TimeLimitWeeklyFragment::class) { f: TimeLimitWeeklyFragment, args: Pair<String, Int> -> f.attachPresenter(TimeLimitWeeklyPresenter(f, args)) }
        .bind(ToolbarFragment::class) { f: ToolbarFragment, _: Unit -> f.attachPresenter(ToolbarPresenter(f)) }
        .bind(YoutubeFragment::class) { f: YoutubeFragment, childId: String -> f.attachPresenter(YoutubePresenter(f, childId)) }
        .bind(YoutubeSearchesFragment::class) { f: YoutubeSearchesFragment, childId: String -> f.attachPresenter(YoutubeSearchesPresenter(f, childId)) }
        .bind(YoutubeSeenFragment::class) { f: YoutubeSeenFragment, childId: String -> f.attachPresenter(YoutubeSeenPresenter(f, childId)) }
        .bind(WebsitesFragment::class) { f: WebsitesFragment, childId: String -> f.attachPresenter(WebsitesPresenter(f, childId)) }
        .build()

    /**
     * Returns the same injector instance on every call, so all screens share one binding table.
     */
    fun getInstance(): Injector {
        // The injector field is private, so this is the only way to reach the bindings from
        // outside the object.
        return injector
    }
}
