/*
 * Checks fixed inputs against expected outputs: versions compared numerically part by part, and
 * size text turned into bytes using 1024 multiples.
 */
package app.privavik.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The update check rests on isNewer, the free-space check before a download on parseSize. */
class FormatTest {

    @Test
    fun isNewerComparesVersionsPartByPart() {
        // 10 > 9 as numbers, even though "1.10" sorts before "1.9" as text.
        assertTrue(Format.isNewer("1.10", "1.9"))
        assertTrue(Format.isNewer("1.3", "1.2.9"))
        // A trailing ".0" part makes neither version newer.
        assertFalse(Format.isNewer("1.2", "1.2.0"))
        assertFalse(Format.isNewer("1.2", "1.3"))
        assertFalse(Format.isNewer("", "1.0"))
    }

    @Test
    fun parseSizeReadsSiteSizesAndRejectsOtherText() {
        assertEquals((45.2 * 1024 * 1024).toLong(), Format.parseSize("45.2 MB"))
        assertEquals(80L * 1024 * 1024, Format.parseSize("80 MB"))
        // A comma decimal and a Cyrillic unit are read too: 1.5 × 1024³ bytes.
        assertEquals((1.5 * 1024 * 1024 * 1024).toLong(), Format.parseSize("1,5 ГБ"))
        assertTrue(Format.parseSize("unknown") <= 0)
    }
}
