/*
 * These tests cover rules that need no Android: Nlp.parse turning quick-add text into title, tags,
 * priority, due date and reminder offsets, and ReminderScheduler.triggerAt computing when a
 * reminder fires. Parsing is always relative to wed, Wednesday 2026-12-16 10:00 in Asia/Shanghai
 * (UTC+8), so each expected UTC time is eight hours before the local time in the text.
 */
package top.valsatia.mantoudiary

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import top.valsatia.mantoudiary.data.Nlp
import top.valsatia.mantoudiary.data.ReminderEntity
import top.valsatia.mantoudiary.data.TaskEntity
import top.valsatia.mantoudiary.reminder.ReminderScheduler.triggerAt

/** The pure rules: quick-add parsing and reminder trigger times. */
class RulesTest {
    private val wed = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.of("Asia/Shanghai"))
    private fun parse(s: String) = Nlp.parse(s, wed)
    private fun date(s: String) = parse(s).dueDateLocal

    @Test fun tagsPriorityAndReminderOffsetsLeaveTheTitle() {
        // "!!" gives p1. Each reminder phrase becomes negative seconds: 10 minutes is -600, 1 hour
        // is -3600 and 2 days is -172800. All markers are removed from the title.
        val p = parse("买面粉 #家 #急 !! 提前10分钟提醒 提前1小时提醒 提前2天提醒")
        assertEquals(listOf("家", "急"), p.tags)
        assertEquals("p1", p.priority)
        assertEquals(listOf(-600, -3600, -172800), p.reminderOffsets)
        assertEquals("买面粉", p.title)
        assertEquals("none", p.dueKind)
        // A single "!" gives p2, and removing it leaves the surrounding words joined by one space.
        assertEquals("p2" to "a b", parse("a ! b").let { it.priority to it.title })
        // Text that is only a tag keeps it as the title.
        assertEquals("#家", parse("#家").title)
    }

    @Test fun datesWeekdaysAndRelativeDays() {
        assertEquals("2027-01-05", date("2027-01-05 交报告"))
        assertEquals("2027-03-01", date("3月1日 x"))      // past month-day: next year
        assertEquals("2026-12-20", date("12/20 y"))
        assertEquals("2026-12-18", date("周五"))
        assertEquals("2026-12-23", date("星期三"))        // the same weekday is next week
        assertEquals("2026-12-20", date("礼拜天"))
        // 下周 means the Monday-to-Sunday week after this one, so 下周五 is the 25th rather than the
        // coming Friday, the 18th; 下周日 gives the 27th.
        assertEquals("2026-12-25", date("下周五"))
        assertEquals("2026-12-21", date("下周一"))
        assertEquals("2026-12-28", date("下下周一"))
        assertEquals("2027-01-01", date("下下周五"))
        assertEquals("2026-12-27", date("下周日"))
        assertNull(date("2月30日 x"))                     // an impossible date is no date
        assertNull(date("2026-13-01 x"))
        // 大后天 is three days ahead, so the 16th becomes the 19th.
        assertEquals("2026-12-19", date("大后天"))
        assertEquals("date", parse("今天 x").dueKind)
    }

    @Test fun timesFollowTheDateWord() {
        val p = parse("明天下午3点半 开会")
        // 下午3点半 is 15:30 on the 17th in Shanghai, which is 07:30 UTC.
        assertEquals("datetime" to "2026-12-17T07:30:00Z", p.dueKind to p.dueAtUtc)
        assertEquals("开会", p.title)
        assertEquals("2026-12-18T01:05:00Z", parse("后天 9:05 x").dueAtUtc)
        assertEquals("2026-12-16T12:00:00Z", parse("今天晚上8点").dueAtUtc)
        // 上午12点 is read as midnight starting 明天, that is 00:00 on the 17th in Shanghai, or 16:00
        // UTC on the 16th.
        assertEquals("2026-12-16T16:00:00Z", parse("明天上午12点").dueAtUtc)
        // A time that does not follow the date word directly is not parsed: it stays in the title
        // and no datetime is set.
        assertEquals("买 3点" to null, parse("明天 买 3点").let { it.title to it.dueAtUtc })
    }

    @Test fun triggerTimesByAnchorSnoozeAndOffset() {
        val due = Instant.parse("2026-12-20T10:00:00Z")
        val t = TaskEntity("t", title = "x", dueKind = "datetime", dueAtUtc = due.toString(), startAtUtc = "2026-12-19T10:00:00Z")
        val ms = due.toEpochMilli()
        assertEquals(ms - 300_000, triggerAt(t, ReminderEntity("r", "t", offsetSeconds = -300)))
        // The start anchor uses startAtUtc, one day before due, hence minus 86 400 000 ms.
        assertEquals(ms - 86_400_000, triggerAt(t, ReminderEntity("r", "t", anchor = "start")))
        assertEquals(ms + 1000, triggerAt(t, ReminderEntity("r", "t", anchor = "absolute", absoluteAtUtc = "2026-12-20T10:00:01Z")))
        // A snooze time earlier than the normal trigger (09:00 before the 10:00 due) has no
        // effect.
        assertEquals(ms, triggerAt(t, ReminderEntity("r", "t", snoozedUntil = "2026-12-20T09:00:00Z")))
        // A later snooze replaces the base time and the offset still applies: 11:00 minus 60 s.
        assertEquals(ms + 3_600_000 - 60_000, triggerAt(t, ReminderEntity("r", "t", snoozedUntil = "2026-12-20T11:00:00Z", offsetSeconds = -60)))
        val allDay = t.copy(dueKind = "date", dueDateLocal = "2026-12-20")
        // An all-day task fires at the given time of day, here 08:30, on its due date in the
        // system default zone.
        assertEquals(LocalDateTime.of(2026, 12, 20, 8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), triggerAt(allDay, ReminderEntity("r", "t"), "08:30"))
        // Each pair must give no trigger: a disabled reminder, a completed, cancelled or deleted
        // task, a task without a due date, or an absolute reminder with no time.
        for ((task, r) in listOf(t to ReminderEntity("r", "t", enabled = false), t.copy(status = "completed") to ReminderEntity("r", "t"),
                t.copy(status = "cancelled") to ReminderEntity("r", "t"), t.copy(deletedAt = "x") to ReminderEntity("r", "t"),
                t.copy(dueKind = "none") to ReminderEntity("r", "t"), t to ReminderEntity("r", "t", anchor = "absolute")))
            assertNull(triggerAt(task, r))
    }
}
