/*
 * Error event with a null message and title, so receivers can tell it apart only by its type.
 */
package com.obtavan.netnanny.events

class CreateFileError : ErrorEvent()
