package ru.escapetech.zift.parent.global

/**
 * The process-wide application: sets up the services the app's objects rely on.
 */
class Application : android.app.Application() {

    companion object {
        lateinit var self: Application
    }

    override fun onCreate() {
        super.onCreate()
        self = this
    }
}
