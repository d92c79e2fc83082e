/*
 * Plain non-error event whose title and message default to null; some subclasses pass only a
 * title.
 */
package com.obtavan.netnanny.events

open class BaseEvent(override val message: String? = null,
                     override val title: String? = null) : Event
