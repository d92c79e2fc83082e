/*
 * Looks up strings through Application.self; each error event here calls it while being
 * constructed.
 */
@file:JvmName("ErrorsKt")

package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.global.Application

internal fun getString(id: Int) = Application.self.getString(id)
