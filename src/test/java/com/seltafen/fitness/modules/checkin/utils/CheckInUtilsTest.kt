/*
 * Checks CheckInUtils's weekly check-in card, its week numbers and its permission checks. Dates
 * are built relative to today, so the expectations hold on any day the test runs.
 */
package com.seltafen.fitness.modules.checkin.utils

import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.data.Plan
import com.seltafen.repository.data.Trainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class CheckInUtilsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val config = Trainer.CheckInConfig()
    /**
     * Formats today plus offset days as yyyyMMdd, the form that both plan start dates and check-in
     * tags take here.
     */
    private fun day(offset: Long) = LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE)

    @After
    fun tearDown() = stopKoin()

    @Test
    fun checkInCardFollowsTheWeeklyWindow() {
        val plan = Plan(startDate = day(-15)) // this week's check-in was due yesterday (day 14)
        val first = CheckInUtils.getCheckInCard(context, plan, null, config)!!
        assertEquals("00000000", first.targetTag)
        assertTrue(first.clickable)

        // A last check-in eight days ago, one week before yesterday's due day, leaves yesterday's
        // entry open: overdue by one day.
        val overdue = CheckInUtils.getCheckInCard(context, plan, CheckIn(tag = day(-8)), config)!!
        assertEquals(CheckInState.CURRENT_OVERDUE, overdue.status)
        assertEquals(day(-1), overdue.targetTag)
        assertEquals("Overdue by 1 days", overdue.subTitle)
        assertTrue(overdue.clickable)

        // With yesterday's entry done, the next is due a week later, in six days, and the card
        // cannot be tapped yet.
        val done = CheckInUtils.getCheckInCard(context, plan, CheckIn(tag = day(-1)), config)!!
        assertEquals(CheckInState.NEXT_ENTRY_DUE, done.status)
        assertEquals(day(6), done.targetTag)
        assertFalse(done.clickable)

        // A plan started seven days ago has its first check-in due today.
        val dueToday = CheckInUtils.getCheckInCard(context, Plan(startDate = day(-7)), CheckIn(tag = "00000000"), config)!!
        assertEquals("Due today", dueToday.subTitle)
        assertTrue(dueToday.clickable)

        // Without a check-in config there is no card.
        assertNull(CheckInUtils.getCheckInCard(context, plan, null, null))
    }

    @Test
    fun weekNumberCountsFromThePlanStart() {
        // Week numbers count whole weeks since the start, plus one: 20261206 is day 6, week 1;
        // 20261214 is day 14, week 3. No start date gives null.
        assertEquals("Week 1", CheckInUtils.getWeekNumber("20261130", "00000000"))
        assertEquals("Week 1", CheckInUtils.getWeekNumber("20261130", "20261206"))
        assertEquals("Week 3", CheckInUtils.getWeekNumber("20261130", "20261214"))
        assertNull(CheckInUtils.getWeekNumber(null, "20261214"))
    }

    @Test
    fun checkInIsNotAllowedWithoutAPlan() {
        // No plan is loaded in this test, so neither a check-in nor its edit is allowed.
        assertFalse(CheckInUtils.isCheckInAllowed())
        assertFalse(CheckInUtils.isCheckInEditAllowed())
    }
}
