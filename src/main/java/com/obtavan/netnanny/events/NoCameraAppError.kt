/*
 * Error event with no message or title; receivers identify it by its type.
 */
package com.obtavan.netnanny.events

class NoCameraAppError : ErrorEvent()
