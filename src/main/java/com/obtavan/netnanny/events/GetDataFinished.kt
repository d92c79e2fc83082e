/*
 * Marker event with no title or message; only its type carries meaning.
 */
package com.obtavan.netnanny.events

class GetDataFinished : BaseEvent()
