/*
 * Builds fixed HTML snippets of dashed, orange-tinted boxes labelled as test ads, sized to common
 * banner dimensions.
 */
package app.privavik.core.ads

/**
 * Stand-in Adsterra ad creatives so banner placements are visible.
 */
object TestAds {
    /**
     * Width is fixed in pixels, but max-width:100% lets the box shrink in narrow containers, and
     * border-box keeps the border inside the given size.
     */
    private fun box(w: Int, h: Int, label: String): String = """
        <div style="width:${w}px;max-width:100%;height:${h}px;box-sizing:border-box;border:1px dashed #ff8140;
          border-radius:8px;background:linear-gradient(135deg,#fff3ec,#ffe2d1);display:flex;align-items:center;
          justify-content:center;font:600 13px system-ui,sans-serif;color:#c44a0a">$label</div>
    """.trimIndent()

    /**
     * For example, box(320, 50, …) yields a div 320px wide and 50px tall.
     */
    val BANNER = box(320, 50, "Test Ad · Adsterra 320×50")
    val BANNER_WIDE = box(728, 90, "Test Ad · Adsterra 728×90")
    val RECT = box(300, 250, "Test Ad · Adsterra 300×250")

    /**
     * Unlike the boxes, this has no fixed size, so it fills its container's width and grows with
     * its text.
     */
    val NATIVE = """
        <div style="margin:0 2px;box-sizing:border-box;border:1px dashed #ff8140;border-radius:14px;padding:14px;
          background:linear-gradient(135deg,#fff3ec,#ffe2d1);font:13px system-ui,sans-serif;color:#7a3a14">
          <b style="font-size:15px;color:#c44a0a">Test Ad · Adsterra Native Banner</b><br>
          Paste your Native Banner code in the admin dashboard to show real ads here.
        </div>
    """.trimIndent()
}
