/*
 * Declares the country picker's two sides: the presenter takes search text and selections, and the
 * view shows the list and marks the chosen country.
 */
package com.obtavan.netnanny.screens.countries

import com.obtavan.netnanny.api.model.Country
import com.obtavan.netnanny.screens.base.BaseContract

interface CountriesContract {
    interface View : BaseContract.View {
        fun showCountries(countries: List<Country>)
        fun setSelectedCountry(country: Country)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onSearch(text: String)
        fun onCountrySelected(country: Country)
    }
}
