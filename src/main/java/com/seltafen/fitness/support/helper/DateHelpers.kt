/*
 * Forwards to Date.addDays, which returns a new, later Date.
 */
package com.seltafen.fitness.support.helper

import java.util.Date

fun addDays(date: Date, days: Int): Date = date.addDays(days)
