/*
 * Shows ad slots in Compose. The banner and the native card first ask the backend for a
 * first-party house ad and draw that if one is returned. Otherwise they fetch an ad code and pass
 * it to WebAdSlot. WebAdSlot keeps one AdWebView per code and slot key, tracks impressions and
 * clicks, and reloads up to twice while nothing has rendered. It detaches and destroys the view
 * when the view is replaced or leaves composition.
 */
package app.privavik.ui.components

import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.privavik.core.ads.AdWebView
import kotlinx.coroutines.delay

/** Responsive banner: 90dp high on wide screens with a 728-wide code, 50dp otherwise. */
@Composable
fun BannerAd(modifier: Modifier = Modifier, refreshSec: Int = 0) {
    val c = container()
    val ads = c.ads
    val user by c.backend.user.collectAsState()
    // With no user this is 0. It serves only as a remember key, so the house ad and the banner
    // code are picked again when the ad-free time changes.
    val adFreeUntil = (user?.adFreeUntil ?: 0L)
    // rotate every refreshSec seconds
    val round = remember { mutableIntStateOf(0) }
    // The loop starts once and runs while the banner stays composed. Each increment changes the
    // house-ad key and the slot key, so with refreshSec 30 a new pick and a new WebView come every
    // 30000 ms.
    if (refreshSec > 0) LaunchedEffect(Unit) { while (true) { delay(refreshSec * 1000L); round.intValue++ } }
    // first-party banner first
    val house = remember(adFreeUntil, round.intValue) { c.backend.pickHouseAd("banner") }
    // The early return means no web ad code is requested while a house ad is shown.
    if (house != null) { HouseBanner(house, modifier); return }
    val cfg = LocalConfiguration.current
    val wide = cfg.screenWidthDp >= 740
    val code = remember(adFreeUntil, wide) { ads.bannerCode(wide) }
    if (code.isBlank()) return
    // A wide screen with a code containing "728" gets 90dp. A narrow screen, or a code without
    // "728", gets 50dp.
    val h = if (wide && code.contains("728")) 90 else 50
    Box(modifier.fillMaxWidth().height(h.dp), contentAlignment = Alignment.Center) {
        WebAdSlot(code, "banner:${round.intValue}", "banner", Modifier.fillMaxWidth().height(h.dp))
    }
}

/** Native card for feed/lists. slot differentiates instances. */
@Composable
fun NativeAdCard(slot: String, modifier: Modifier = Modifier, hideIfAdFree: Boolean = true) {
    val c = container(); val ads = c.ads
    // first-party house ad takes the native slot
    val house = remember(slot) { c.backend.pickHouseAd("native", slot.hashCode()) }
    if (house != null) { HouseNativeCard(house, modifier); return }
    val code = remember(slot) { ads.nativeCode() }
    if (code.isBlank()) return
    // Height starts at 0, so the card has no vertical padding and a 1dp slot until the view
    // reports a height.
    val h = remember(slot) { mutableIntStateOf(0) }
    Box(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (h.intValue > 0) 8.dp else 0.dp)
        .clip(MaterialTheme.shapes.large), contentAlignment = Alignment.TopStart) {
        WebAdSlot(code, "native:$slot", "native",
            Modifier.fillMaxWidth().height(h.intValue.coerceIn(1, 600).dp),
            reloadOnLoad = false,
            onHeightChanged = { hh -> h.intValue = if (hh < 20) 0 else hh })
    }
}

/**
 * Single ad slot loaded in a WebView.
 * A watchdog reloads the ad up to two times (after 8s, then 15s) until it has rendered.
 */
@Composable
private fun WebAdSlot(
    adCode: String,
    slotKey: String,
    format: String,
    modifier: Modifier,
    reloadOnLoad: Boolean = true,
    onHeightChanged: (Int) -> Unit = {},
) {
    val c = container()
    val ctx = LocalContext.current
    // This becomes true on the first reported height of at least 20, and the watchdog below reads
    // it.
    val rendered = remember(adCode, slotKey) { mutableStateOf(false) }
    val view = remember(adCode, slotKey) {
        AdWebView(
            ctx,
            onImpression = { c.backend.track("ad_imp", "f" to format, "n" to "adsterra") },
            onClick = { c.backend.track("ad_click", "f" to format, "n" to "adsterra") },
            onHeightChanged = { h -> if (h >= 20) rendered.value = true; onHeightChanged(h) },
        ).apply { loadAdCode(adCode, reloadOnLoad) }
    }
    LaunchedEffect(view) {
        // Checks come at 8 s and then 23 s. Each check returns early if the ad has rendered,
        // otherwise it calls reloadAd.
        repeat(2) { n ->
            delay(if (n == 0) 8000L else 15000L)
            if (rendered.value) return@LaunchedEffect
            view.reloadAd()
        }
    }
    DisposableEffect(view) {
        // This runs whenever adCode or slotKey yields a new view, not only on leaving composition.
        onDispose { (view.parent as? ViewGroup)?.removeView(view); view.destroy() }
    }
    // Keyed on the view, so a new slot's view replaces the one disposed above.
    key(view) { AndroidView(factory = { view }, modifier = modifier) }
}
