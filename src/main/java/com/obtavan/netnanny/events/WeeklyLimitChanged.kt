/*
 * Success event that shares the time-updated title with TodayLimitChanged; its message stays null.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class WeeklyLimitChanged : BaseEvent(title = getEventString(R.string.time_successfully_updated))
