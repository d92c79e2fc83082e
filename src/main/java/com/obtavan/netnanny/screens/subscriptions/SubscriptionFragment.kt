/*
 * Renders the subscription screen and forwards its clicks. Button and link taps go to the screen
 * presenter, while the action bar's left button goes to mainPresenter instead.
 * setSubscriptionAvailable is the presenter's only way to push state: it picks the hint title,
 * builds the feature list once and sets the visibility of the two subscription buttons. Every view
 * lookup goes through requireView(), so these calls are only valid while the fragment has a view.
 */
package com.obtavan.netnanny.screens.subscriptions

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import ru.escapetech.zift.parent.R

class SubscriptionFragment : BaseFragment<SubscriptionContract.Presenter>(), SubscriptionContract.View {

    override val layoutResource: Int = R.layout.fragment_subscription
    override var lightStatusBar: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }
        requireView().findViewById<Button>(R.id.makeSubscription).setOnClickListener {
            presenter?.onSubscribeClicked()
        }
        requireView().findViewById<Button>(R.id.cancelSubscription).setOnClickListener {
            presenter?.onCancelSubscriptionClicked()
        }
        requireView().findViewById<TextView>(R.id.termsOfUse).setOnClickListener {
            presenter?.onTermsOfUseClicked()
        }
        requireView().findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            presenter?.onPrivacyPolicyClicked()
        }
    }

    override fun setSubscriptionAvailable(value: Boolean) {
        // False selects the premium title and true selects the free title.
        requireView().findViewById<TextView>(R.id.hint).setText(getString(when {
            !value -> R.string.subscription_title_premium
            else -> R.string.subscription_title_free
        }))

        val statements: List<String> = listOf(
            getString(R.string.subscription_feat_1),
            getString(R.string.subscription_feat_2),
            getString(R.string.subscription_feat_3),
            getString(R.string.subscription_feat_4),
            getString(R.string.subscription_feat_5)
        )
        // Rebuild the feature list only when its item count has changed
        if (requireView().findViewById<LinearLayout>(R.id.featuresRoot).childCount != statements.size) {
            // With the five strings above, the first call sees zero children and adds five rows.
            // Later calls see five and skip, so the row text is not refreshed.
            requireView().findViewById<LinearLayout>(R.id.featuresRoot).removeAllViews()
            statements.forEachIndexed { i, s ->
                val view = layoutInflater.inflate(R.layout.item_subscription_feature, requireView().findViewById(R.id.featuresRoot), false)
                view.findViewById<TextView>(R.id.feature).text = s
                // The divider is hidden on the first row (i = 0), so dividers only sit between
                // rows.
                view.findViewById<View>(R.id.divider).visible(i > 0)
                requireView().findViewById<LinearLayout>(R.id.featuresRoot).addView(view)
            }
        }
        // The two buttons always receive opposite flags.
        requireView().findViewById<Button>(R.id.makeSubscription).visible(value)
        requireView().findViewById<Button>(R.id.cancelSubscription).visible(!value)
    }

}
