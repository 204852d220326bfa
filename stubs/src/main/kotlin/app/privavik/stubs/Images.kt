// Stands in for the image files of the catalogue site and the backend (icons, screenshots,
// feature and collection backgrounds, house-ad and push images): plain placeholder PNGs made in
// code, one solid shape on a light tint of a colour.
package app.privavik.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Images {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    /** Colour for a key without one of its own: a stable pick from the key's hash. */
    fun colorFor(key: String): Int {
        val palette = intArrayOf(0xE4572E, 0x2E86AB, 0x3BA55D, 0x6C4AB6, 0xF4A259, 0x1B998B, 0xC1292E, 0x3D5A80)
        return palette[Math.floorMod(key.hashCode(), palette.size)]
    }

    fun parseColor(hex: String?): Int? = hex?.removePrefix("#")?.takeIf { it.length == 6 }?.toIntOrNull(16)

    /** A [w]x[h] PNG: background a light tint of [rgb], with one filled circle of [rgb] in the middle. */
    fun png(w: Int, h: Int, rgb: Int): ByteArray = cache.getOrPut("$w:$h:$rgb") { encode(w, h, rgb) }

    private fun encode(w: Int, h: Int, rgb: Int): ByteArray {
        val r = rgb shr 16 and 0xFF
        val g = rgb shr 8 and 0xFF
        val b = rgb and 0xFF
        fun tint(c: Int) = c + (255 - c) * 3 / 4
        val cx = w / 2.0
        val cy = h / 2.0
        val rad = minOf(w, h) * 0.32
        val raw = ByteArrayOutputStream(h * (w * 3 + 1))
        val row = ByteArray(w * 3 + 1)
        for (y in 0 until h) {
            row[0] = 0
            for (x in 0 until w) {
                val dx = x + 0.5 - cx
                val dy = y + 0.5 - cy
                val inside = dx * dx + dy * dy <= rad * rad
                val i = 1 + x * 3
                row[i] = (if (inside) r else tint(r)).toByte()
                row[i + 1] = (if (inside) g else tint(g)).toByte()
                row[i + 2] = (if (inside) b else tint(b)).toByte()
            }
            raw.write(row)
        }
        val idat = ByteArrayOutputStream().also { bos ->
            DeflaterOutputStream(bos).use { it.write(raw.toByteArray()) }
        }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))
        val ihdr = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(w); writeInt(h); writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0) }
        }.toByteArray()
        chunk(out, "IHDR", ihdr)
        chunk(out, "IDAT", idat)
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val t = type.toByteArray(Charsets.US_ASCII)
        d.write(t)
        d.write(data)
        val crc = CRC32().apply { update(t); update(data) }
        d.writeInt(crc.value.toInt())
    }

    /** Default size by the image's kind, the part of its name before the first '-'. */
    fun defaultSize(kind: String): Pair<Int, Int> = when (kind) {
        "icon" -> 192 to 192
        "bg", "set", "news", "banner", "announce" -> 960 to 540
        "shot" -> 540 to 960
        else -> 512 to 512
    }
}
