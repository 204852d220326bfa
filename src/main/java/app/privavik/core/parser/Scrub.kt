package app.privavik.core.parser

import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Removes traces of the upstream site from parsed content: source URLs and
 * "5play" mentions in text, links and image attributes, and file names.
 */
object Scrub {

    private val SOURCE_URL =
        Regex("""(?i)(https?://)?(www\.)?5play\.(org|ru|me|top|net|com|app)(/[^\s"'<>)]*)?""")
    private val SOURCE_NAME = Regex("""(?i)\b5[\s-]?play(\.\w{2,4})?\b""")
    private val SPACES = Regex("""[ \t]{2,}""")

    /** Removes source URLs and brand mentions from a plain string. */
    fun text(s: String): String {
        if (s.isEmpty() || !(s.contains("5", true) && s.contains("play", true))) {
            return s
        }
        return s
            .replace(SOURCE_URL, "")
            .replace(SOURCE_NAME, "PrivaVik")
            .replace(SPACES, " ")
            .trim()
    }

    /**
     * Strips source markup from a jsoup element subtree: unwraps anchors
     * pointing at 5play (keeping their content), removes alt/title
     * attributes of images mentioning it, and scrubs brand words from text
     * nodes.
     */
    fun element(e: Element): Element {
        for (a in e.select("a[href*=5play]")) {
            a.unwrap()
        }
        for (img in e.select("img[alt*=5play], img[title*=5play]")) {
            img.removeAttr("alt").removeAttr("title")
        }
        for (node in e.textNodes()) {
            node.text(nodeText(node.text()))
        }
        for (el in e.allElements) {
            for (node in el.textNodes()) {
                if (node.text().contains("play", true)) {
                    node.text(nodeText(node.text()))
                }
            }
        }
        return e
    }

    /** [text] for one text node, keeping the spaces at its edges that part it from the elements beside it. */
    private fun nodeText(s: String): String {
        val t = s.trim()
        return if (t.isEmpty()) s else s.takeWhile(Char::isWhitespace) + text(t) + s.takeLastWhile(Char::isWhitespace)
    }

    /** Sanitizes a file/project name (e.g. the 5play.org_... archive name). */
    fun fileName(name: String): String {
        val cleaned = name
            .replace(Regex("""(?i)[_.\-\s]*5[\s_-]?play(\.(org|ru|me|top|net|com))?[_.\-\s]*"""), "_")
            .replace(Regex("""_+"""), "_")
            .trim('_')
        return cleaned.ifBlank { name }
    }
}
