/*
 * Shows the countries as a scrollable list with a checkbox on the selected one, and passes search
 * text and row taps to the presenter. The presenter drives the screen by calling showCountries and
 * setSelectedCountry, and the inner adapter keeps both the list and the selection. The search
 * subscription is created in onStart and added to compositeDisposable. The back button in the
 * action bar is sent to mainPresenter.
 */
package com.obtavan.netnanny.screens.countries

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.api.model.Country
import com.obtavan.netnanny.screens.base.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_countries.view.*
import kotlinx.android.synthetic.main.item_country.view.*
import ru.escapetech.zift.parent.R
import java.util.Locale

class CountriesFragment : BaseFragment<CountriesContract.Presenter>(), CountriesContract.View {

    override val layoutResource = R.layout.fragment_countries

    /**
     * Built on first use, so it needs an attached context at that point; in practice that is the
     * first showCountries call.
     */
    private val divider by lazy {
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL).also {
            it.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.customActionBar.setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()

        // Each onStart makes a new subscription. The text is lowercased with the default locale
        // before it reaches the presenter, which compares it case-sensitively.
        view!!.customActionBar.searchSubject
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { presenter?.onSearch(it.toLowerCase(Locale.getDefault())) }
                ?.let(compositeDisposable::add)
    }

    override fun showCountries(countries: List<Country>) {
        // The list is set up only on the first call, so the divider is added just once; later
        // calls only replace the data.
        if (view!!.list.adapter == null) {
            view!!.list.also {
                it.layoutManager = LinearLayoutManager(activity)
                it.itemAnimator = null
                it.adapter = CountriesAdapter()
                it.addItemDecoration(divider)
            }
        }

        (view!!.list.adapter as? CountriesAdapter)?.setData(countries)
    }

    /**
     * If this runs before showCountries has made the adapter, the safe cast gives null and the
     * selection is dropped.
     */
    override fun setSelectedCountry(country: Country) {
        (view!!.list.adapter as? CountriesAdapter)?.setSelectedCountry(country)
    }

    private inner class CountriesAdapter : RecyclerView.Adapter<CountriesAdapter.ViewHolder>() {

        /**
         * The list and the selection are kept apart, so a selection set before or after a filter
         * change survives new data.
         */
        private var data: List<Country> = listOf()
        private var selectedCountry: Country? = null

        fun setData(data: List<Country>) {
            this.data = data
            // Every visible row is rebound, which also refreshes the checkboxes.
            notifyDataSetChanged()
        }

        fun setSelectedCountry(country: Country) {
            selectedCountry = country
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val country = data[position]

            holder.root.name.text = country.name
            // Uses Country.equals, so the row is checked only if it equals the stored selection.
            holder.root.checkBox.isChecked = (country == selectedCountry)
        }

        override fun getItemCount() = data.size

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
            init {
                root.setOnClickListener {
                    // adapterPosition is -1 (NO_POSITION) while the layout is changing; getOrNull
                    // turns that into null, so the tap is ignored.
                    val country = data.getOrNull(adapterPosition) ?: return@setOnClickListener
                    // The row is not checked here; the checkbox changes only when the presenter
                    // calls setSelectedCountry again.
                    presenter?.onCountrySelected(country)
                }
            }
        }

    }
}
