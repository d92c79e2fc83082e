/*
 * Holds the app-wide language code, which starts as Locale.US's "en".
 */
package com.obtavan.netnanny.system

import java.util.Locale

object LocaleManager {

    var language = Locale.US.language

}
