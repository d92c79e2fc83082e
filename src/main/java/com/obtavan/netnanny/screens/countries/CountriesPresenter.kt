/*
 * Filters the controller's country list by the search text and pushes the result to the view. It
 * also passes each current country emitted by the controller on to the view, and sends taps back
 * to the controller. On onStart the list is shown before the selection subscription begins.
 */
package com.obtavan.netnanny.screens.countries

import com.obtavan.netnanny.api.model.Country
import com.obtavan.netnanny.core.controllers.CountryController
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers

class CountriesPresenter(override val view: CountriesContract.View) : BasePresenter<CountriesContract.View>(),
    CountriesContract.Presenter {

    /**
     * An empty filter means the full list is shown.
     */
    private var searchFilter = ""

    override fun onStart() {
        super.onStart()

        updateCountries()

        CountryController.getCurrentCountry()
            .observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { country ->
                view.setSelectedCountry(country)
            }?.let(compositeDisposable::add)
    }

    override fun onSearch(text: String) {
        // Trimming makes "  fr " match as "fr", and whitespace-only input gives the full list.
        searchFilter = text.trim()
        updateCountries()
    }

    override fun onCountrySelected(country: Country) {
        CountryController.setCurrentCountry(country)
    }

    private fun updateCountries() {
        val countries = CountryController.getAllCountries()
            .filter { searchFilter.isBlank() || (it.searchName ?: "").contains(searchFilter) }

        view.showCountries(countries)
    }

}
