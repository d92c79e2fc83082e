/*
 * Event carrying the child id for the rule sheet shown after a schedule edit; its title and
 * message are null.
 */
package com.obtavan.netnanny.events

class RuleSheetAfterEditScheduleShow(val childId: String) : BaseEvent()
