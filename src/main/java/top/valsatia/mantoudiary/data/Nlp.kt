/*
 * Turns a free-text Chinese quick-add line into a Parsed task. parse strips #tags, a standalone !
 * or !! mark and 提前…提醒 phrases, then hands the rest to parseDue, which tries a full date, a
 * month-day, a weekday and a relative day word in that order. Weekday and relative-day matches go
 * through withTime to pick up a following clock time. The object also gives SHA-256 hex hashes,
 * random hex tokens and the current instant as text.
 */
package top.valsatia.mantoudiary.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Pure quick-add NLP parser. No network, no heavy library. */
object Nlp {
    /**
     * dueDateLocal is set whenever a due was found, dueAtUtc only when a clock time was found, and
     * reminderOffsets are negative seconds.
     */
    data class Parsed(
        val title: String,
        val dueKind: String,          // "none" | "date" | "datetime"
        val dueDateLocal: String?,
        val dueAtUtc: String?,
        val priority: String?,
        val tags: List<String>,
        val reminderOffsets: List<Int>,
    )

    fun parse(raw: String, now: ZonedDateTime = ZonedDateTime.now(), tz: ZoneId = ZoneId.of("Asia/Shanghai")): Parsed {
        var text = raw
        /**
         * A tag runs up to whitespace or the next #, so "#工作#家" gives two tags; removing them
         * first keeps something like #明天 from being read as a date.
         */
        val tags = Regex("#([^\\s#]+)").findAll(text).map { it.groupValues[1] }.toList()
        text = text.replace(Regex("#([^\\s#]+)"), "")

        var priority: String? = null
        /**
         * The mark must stand between whitespace or text ends; "$1" keeps the space before it so
         * the words on either side stay apart.
         */
        if (Regex("(^|\\s)!!(\\s|$)").containsMatchIn(text)) { priority = "p1"; text = text.replace(Regex("(^|\\s)!!(\\s|$)"), "$1") }
        else if (Regex("(^|\\s)!(\\s|$)").containsMatchIn(text)) { priority = "p2"; text = text.replace(Regex("(^|\\s)!(\\s|$)"), "$1") }

        // Relative reminders: "提前10分钟提醒" / "提前1小时提醒" / "提前1天提醒"
        val offsets = mutableListOf<Int>()
        for (m in Regex("提前(\\d+)(分钟|小时|天)提醒").findAll(text)) {
            val n = m.groupValues[1].toLong()
            val unit = when (m.groupValues[2]) {
                "分钟" -> 60L
                "小时" -> 3600L
                else -> 86400L
            }
            // Each phrase adds one offset in order, e.g. 提前1小时提醒 gives 1 × 3600, stored as -3600.
            offsets.add((-(n * unit)).toInt())
        }
        text = text.replace(Regex("提前\\d+(分钟|小时|天)提醒"), "")

        // Due date: ISO/zh first, then weekday, then relative day.
        val due = parseDue(text, now)

        /**
         * Only the first copy of the consumed text becomes a space before spaces collapse; if
         * nothing is left, as for input "明天" alone, the trimmed raw input is the title.
         */
        var title = if (due != null) text.replaceFirst(due.consumed, " ") else text
        title = title.replace(Regex("\\s{2,}"), " ").trim()
        if (title.isEmpty()) title = raw.trim()

        val dueKind: String
        val dueDate: String?
        val dueAt: String?
        if (due == null) {
            dueKind = "none"; dueDate = null; dueAt = null
        } else {
            val dateStr = "%04d-%02d-%02d".format(due.year, due.month, due.day)
            if (due.hour == null) {
                dueKind = "date"; dueDate = dateStr; dueAt = null
            } else {
                dueKind = "datetime"; dueDate = dateStr
                val ldt = LocalDateTime.of(due.year, due.month, due.day, due.hour, due.minute ?: 0)
                // With the default zone, 09:00 on 2026-01-01 becomes "2026-01-01T01:00:00Z".
                dueAt = ldt.atZone(tz).toInstant().toString()
            }
        }

        return Parsed(title, dueKind, dueDate, dueAt, priority, tags, offsets)
    }

    private data class Due(val consumed: String, val year: Int, val month: Int, val day: Int, val hour: Int? = null, val minute: Int? = null)

    /**
     * The first pattern that matches wins, and full or month-day dates never carry a time because
     * they skip withTime.
     */
    private fun parseDue(text: String, now: ZonedDateTime): Due? {
        // 2026-12-31 / 2026年12月31日 / 12月31日
        val iso = Regex("(\\d{4})[-/年](\\d{1,2})[-/月](\\d{1,2})日?").find(text)
        // An impossible date such as 2026-13-01 is no date.
        if (iso != null && runCatching { LocalDate.of(iso.groupValues[1].toInt(), iso.groupValues[2].toInt(), iso.groupValues[3].toInt()) }.isSuccess)
            return Due(iso.value, iso.groupValues[1].toInt(), iso.groupValues[2].toInt(), iso.groupValues[3].toInt())
        val md = Regex("(\\d{1,2})[月/](\\d{1,2})[日号]?").find(text)
        if (md != null) {
            var y = now.year
            val d = runCatching { LocalDate.of(y, md.groupValues[1].toInt(), md.groupValues[2].toInt()) }.getOrNull()
            // A month-day already past this year rolls to next year. An impossible date such as
            // 2月30日 or 13/5 is no date.
            if (d != null) {
                // With now on 2026-05-10, "3月1日" becomes 2027-03-01, while today's own month-day
                // stays this year.
                if (d < now.toLocalDate()) y += 1
                return Due(md.value, y, md.groupValues[1].toInt(), md.groupValues[2].toInt())
            }
        }

        // Weekday: 周五 / 星期五 / 下周五 / 下下周五
        val wd = Regex("(下下|下)?\\s*(?:周|星期|礼拜)([一二三四五六日天])").find(text)
        if (wd != null) {
            val names = "一二三四五六日天"
            val idx = names.indexOf(wd.groupValues[2])
            val target = if (idx >= 6) 0 else idx + 1 // Mon=1..Sat=6, Sun=0
            // Sunday maps to 0 on both sides, so from Friday 周五 gives 0, then 7, meaning next
            // Friday, never today.
            var diff = (target - now.dayOfWeek.value % 7 + 7) % 7
            if (diff == 0) diff = 7
            // 下 adds a week only while the target still falls in the current week (through its
            // Sunday). From Wednesday, 下周五 gives 2+7=9 days and 下周日 4+7=11. From Saturday, 下周一
            // stays 2 days. From Sunday it never adds. 下下 adds one more week on top.
            if (wd.groupValues[1].isNotEmpty() && diff <= 7 - (now.dayOfWeek.value)) diff += 7
            if (wd.groupValues[1] == "下下") diff += 7
            val d = now.toLocalDate().plusDays(diff.toLong())
            return withTime(wd.value, text, d.year, d.monthValue, d.dayOfMonth, wd.range.last + 1)
        }

        // Relative day words.
        val rel = Regex("(大后天|后天|明天|今天|今日)").find(text)
        if (rel != null) {
            val days = when (rel.groupValues[1]) {
                "大后天" -> 3
                "后天" -> 2
                "明天" -> 1
                else -> 0
            }
            val d = now.toLocalDate().plusDays(days.toLong())
            return withTime(rel.value, text, d.year, d.monthValue, d.dayOfMonth, rel.range.last + 1)
        }
        return null
    }

    /**
     * The time must follow the day word with only whitespace or a period word between, e.g.
     * "下午3点半" or "9:05".
     */
    private val timeAfter = Regex("^\\s*(早上|上午|中午|下午|傍晚|晚上)?\\s*(\\d{1,2})[点时:](半|(\\d{2})分?)?")

    private fun withTime(core: String, text: String, y: Int, mo: Int, d: Int, fromIndex: Int): Due {
        val after = text.substring(fromIndex.coerceAtMost(text.length))
        val t = timeAfter.find(after)
        if (t != null) {
            var h = t.groupValues[2].toInt()
            val min = when {
                t.groupValues[3] == "半" -> 30
                t.groupValues[4].isNotEmpty() -> t.groupValues[4].toInt()
                else -> 0
            }
            when (t.groupValues[1]) {
                "下午", "傍晚", "晚上" -> if (h < 12) h += 12
                "上午", "早上" -> if (h == 12) h = 0
            }
            val consumedLen = core.length + t.value.length
            // The consumed span starts where the day word starts, so "明天下午3点半" is removed whole,
            // with hour 3 after 下午 becoming 15 and 上午12点 becoming 0.
            return Due(text.substring(fromIndex - core.length, fromIndex - core.length + consumedLen).ifEmpty { core }, y, mo, d, h, min)
        }
        return Due(core, y, mo, d, null, null)
    }

    fun sha256(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun randomToken(): String {
        // 32 random bytes give a 64-character hex token.
        val b = ByteArray(32); SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    fun nowIso(): String = java.time.Instant.now().toString()
}
