/*
 * Event carrying the child id for the rule sheet shown after a screen-time adjustment; its title
 * and message are null.
 */
package com.obtavan.netnanny.events

class RuleSheetAfterAdjustScreenTimeShow(val childId: String) : BaseEvent()
