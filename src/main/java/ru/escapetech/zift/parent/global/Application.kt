package ru.escapetech.zift.parent.global

import com.amplitude.api.Amplitude
import com.obtavan.netnanny.core.controllers.ChildTimeController
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.controllers.PublishesController
import com.obtavan.netnanny.core.controllers.SizzlesController
import com.obtavan.netnanny.system.PicassoAvatarRequestHandler
import com.obtavan.netnanny.utils.logging.Logger
import com.squareup.picasso.Picasso
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * The process-wide application: sets up the services the app's objects rely on.
 */
class Application : android.app.Application() {

    companion object {
        lateinit var self: Application
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because ContextAware and everything started below may read it.
        self = this
        // The controllers report a failed request through events and subscribe() without onError: the error only gets logged.
        RxJavaPlugins.setErrorHandler { Logger.logError(this, it.message ?: "") }
        // Realm is initialised and configured before anything below runs, because the Realm
        // helpers open the default instance.
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().build())
        // The analytics services have no keys here, so they keep what they are given to themselves.
        Amplitude.getInstance().initialize(this, "").enableForegroundTracking(this)
        // Avatar URIs ("avatar://user+avatar") are loaded through the backend.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).addRequestHandler(PicassoAvatarRequestHandler(this)).build()) }
        ParentController.start()
        ChildrenController.start()
        ChildTimeController.start()
        PublishesController.start()
        SizzlesController.loadSizzles()
    }
}
