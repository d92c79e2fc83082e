/*
 * Device platforms with lowercase keys and icons.
 */
package com.obtavan.netnanny.core.model

import ru.escapetech.zift.parent.R

enum class DevicePlatform (val string: String, val iconResource: Int){
    ANDROID("android", R.drawable.placeholder_android),
    IOS("ios", R.drawable.placeholder_ios),
    WINDOWS("windows", R.drawable.ic_launcher_foreground),
    MAC("mac", R.drawable.ic_launcher_foreground),
    /**
     * OTHER has an empty key, and WINDOWS, MAC and OTHER share the launcher icon.
     */
    OTHER("", R.drawable.ic_launcher_foreground)
}
