/*
 * Shows the intro animation by loading a bundled HTML asset into the layout's WebView. The
 * presenter, not this fragment, decides when the intro ends.
 */
package com.obtavan.netnanny.screens.introanimation

import android.os.Bundle
import android.webkit.WebView
import com.obtavan.netnanny.screens.base.BaseFragment
import ru.escapetech.zift.parent.R

class IntroAnimationFragment : BaseFragment<IntroAnimationContract.Presenter>(),
    IntroAnimationContract.View {
    override val layoutResource = R.layout.fragment_intro_animation

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        // Set before loadUrl so the page's scripts can run.
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        view.findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/anim.html")
    }
}
