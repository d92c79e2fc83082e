/*
 * Marker event with a null title and message; receivers react to its type.
 */
package com.obtavan.netnanny.events

class UserDeleteSuccess : BaseEvent()
