package app.privavik.core.util

import java.util.Locale

/** Version comparison and human-readable sizes, speeds and durations. */
object Format {

    /**
     * True when [candidate] is a higher version than [installed], comparing the numbers in each
     * part by part ("1.10" > "1.9", "1.3" > "1.2.9", a missing part counts as 0).
     */
    fun isNewer(candidate: String, installed: String): Boolean {
        val a = numbers(candidate)
        val b = numbers(installed)
        if (a.isEmpty()) return false
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0L }
            val y = b.getOrElse(i) { 0L }
            if (x != y) return x > y
        }
        return false
    }

    private fun numbers(v: String): List<Long> =
        Regex("""\d+""").findAll(v).map { it.value.toLongOrNull() ?: Long.MAX_VALUE }.toList()

    /** "45.2 MB" (or "45,2 МБ") → bytes; -1 when the text holds no size. */
    fun parseSize(text: String): Long {
        val m = Regex("""(\d+(?:[.,]\d+)?)\s*([KMGT]?)(?:i?B|Б)?""", RegexOption.IGNORE_CASE)
            .find(normalizeUnits(text)) ?: return -1
        val n = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return -1
        val mult = when (m.groupValues[2].uppercase()) {
            "K" -> 1024.0
            "M" -> 1024.0 * 1024
            "G" -> 1024.0 * 1024 * 1024
            "T" -> 1024.0 * 1024 * 1024 * 1024
            else -> 1.0
        }
        return (n * mult).toLong()
    }

    // Russian unit prefixes (КБ, МБ, ГБ, ТБ) read as their Latin counterparts.
    private fun normalizeUnits(text: String): String = text
        .replace(Regex("[Кк](?=[Бб])"), "K")
        .replace(Regex("[Мм](?=[Бб])"), "M")
        .replace(Regex("[Гг](?=[Бб])"), "G")
        .replace(Regex("[Тт](?=[Бб])"), "T")

    /** 1536 → "1.5 KB". */
    fun bytes(n: Long): String {
        if (n < 1024) return "$n B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var v = n / 1024.0
        var i = 0
        while (v >= 1024 && i < units.lastIndex) {
            v /= 1024
            i++
        }
        return String.format(Locale.US, "%.1f %s", v, units[i])
    }

    /** Bytes per second → "1.5 MB/s". */
    fun speed(bytesPerSec: Long): String = bytes(bytesPerSec) + "/s"

    /** Seconds → "m:ss", or "h:mm:ss" from an hour up. */
    fun duration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%d:%02d", m, sec)
    }
}
