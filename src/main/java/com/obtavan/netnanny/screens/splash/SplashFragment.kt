/*
 * Splash screen view that only supplies its layout, leaving behaviour to BaseFragment.
 */
package com.obtavan.netnanny.screens.splash

import com.obtavan.netnanny.screens.base.BaseFragment

import ru.escapetech.zift.parent.R

class SplashFragment : BaseFragment<SplashContract.Presenter>(), SplashContract.View {
    override val layoutResource = R.layout.fragment_splash
}
