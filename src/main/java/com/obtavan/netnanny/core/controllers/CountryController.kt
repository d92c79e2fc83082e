/*
 * Loads the country list from a bundled JSON asset once, on first use of this singleton, through
 * the inherited context, and keeps the selected country in a BehaviorSubject so subscribers get
 * the latest selection at once and every later change.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.model.Country
import com.obtavan.netnanny.system.ContextAware
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.subjects.BehaviorSubject
import java.util.Locale
import kotlin.io.readBytes
import kotlin.text.Charsets

object CountryController : ContextAware() {
    /**
     * Holds no value until a default is found in the list or setCurrentCountry is called, so early
     * subscribers may receive nothing at first.
     */
    private var currentCountry = BehaviorSubject.create<Country>()
    private var allCountries: List<Country>

    init {
        val json = context.assets.open("CountryCodes.json").readBytes().toString(charset = Charsets.UTF_8)
        val countryListType = object : TypeToken<List<Country>>() {}.type
        allCountries = Gson().fromJson(json, countryListType)

        // Stores a lowercased copy of each name in the default locale, and a null name becomes an
        // empty string.
        for (country in allCountries) country.searchName = country.name?.toLowerCase(Locale.getDefault()) ?: ""

        // Start with the United States selected, if it is in the list
        val defaultCountry = allCountries.firstOrNull { it.name == "United States" }
        if (defaultCountry != null) currentCountry.onNext(defaultCountry)
    }

    /**
     * Returns the subject itself rather than a read-only view.
     */
    fun getCurrentCountry(): BehaviorSubject<Country> { return currentCountry }

    fun getAllCountries(): List<Country> { return allCountries }

    fun setCurrentCountry(country: Country) { currentCountry.onNext(country) }
}
