@file:JvmName("EventsKt")

package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.global.Application

// Separate Kotlin name so it does not clash with the errors helper in this package
@JvmName("getString")
internal fun getEventString(id: Int) = Application.self.getString(id)
