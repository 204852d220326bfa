package app.privavik.core.ads

import android.app.Activity
import android.app.AlertDialog
import app.privavik.R
import app.privavik.core.backend.Backend
import app.privavik.core.backend.HouseAd
import app.privavik.core.config.ConfigRepository

/**
 * Web-code ads (Adsterra) driven by the remote config's `ads` block. This is the app's side only,
 * not the ad network: banner and native codes are handed to [AdWebView]; full-screen ads are a
 * house interstitial from the backend through the UI's presenter, else a dialog with a web page
 * (the smartlink). In test mode (the default) only [TestAds]' placeholder creatives are shown, so
 * nothing goes to an ad network; the rewarded ad is then a plain stand-in dialog that rewards on
 * close. Everything is off ("" codes) when ads are disabled or the user is ad-free.
 */
class AdsterraAdsManager(
    private val config: ConfigRepository,
    private val backend: Backend,
) : AdsManager {

    private val ads get() = config.current.ads
    private var presenter: ((HouseAd, () -> Unit) -> Unit)? = null
    private var lastInterstitialAt = 0L

    private fun off(): Boolean = !ads.enabled || backend.isAdFree()

    override fun bannerCode(wide: Boolean): String {
        val a = ads
        if (off() || !a.banner) return ""
        AdWebView.baseUrl = a.adsterra.siteUrl
        if (a.testMode) return if (wide) TestAds.BANNER_WIDE else TestAds.BANNER
        return if (wide) a.adsterra.bannerWide.ifBlank { a.adsterra.banner } else a.adsterra.banner
    }

    override fun nativeCode(): String {
        val a = ads
        if (off() || !a.native) return ""
        AdWebView.baseUrl = a.adsterra.siteUrl
        return if (a.testMode) TestAds.NATIVE else a.adsterra.native
    }

    override val nativeEvery: Int get() = ads.nativeEvery

    override fun setHousePresenter(presenter: ((HouseAd, () -> Unit) -> Unit)?) {
        this.presenter = presenter
    }

    override val rewardedEnabled: Boolean
        get() = ads.enabled && ads.rewarded && (ads.testMode || ads.adsterra.smartlink.isNotBlank())

    // Web ads load when shown, so an enabled rewarded ad is always ready.
    override val isRewardedReady: Boolean get() = rewardedEnabled

    override fun showRewarded(activity: Activity, onResult: (Boolean) -> Unit) {
        val a = ads
        if (!rewardedEnabled) { onResult(false); return }
        if (a.testMode) showWebAd(activity, "rewarded", TestAds.RECT, null, 0, onResult)
        else showWebAd(activity, "rewarded", null, a.adsterra.smartlink, a.adsterra.rewardedSec, onResult)
    }

    override fun showInterstitial(activity: Activity, onDone: () -> Unit) {
        val a = ads
        val now = System.currentTimeMillis()
        if (off() || !a.interstitial || now - lastInterstitialAt < a.interstitialIntervalSec * 1000L) {
            onDone()
            return
        }
        val house = backend.pickHouseAd("interstitial")
        val show = presenter
        when {
            house != null && show != null -> show(house, onDone)
            a.testMode -> showWebAd(activity, "interstitial", TestAds.RECT, null, 0) { onDone() }
            a.adsterra.interstitialType == "smartlink" && a.adsterra.smartlink.isNotBlank() ->
                showWebAd(activity, "interstitial", null, a.adsterra.smartlink, a.adsterra.interstitialCloseSec) { onDone() }
            else -> { onDone(); return }
        }
        lastInterstitialAt = now
    }

    override fun maybeShowDetailInterstitial(activity: Activity, n: Int) {
        val every = ads.detailInterstitialEvery
        if (every > 0 && n % every == 0) showInterstitial(activity) {}
    }

    /**
     * A full-screen web ad in a dialog: [html] (a placeholder) or the page at [url]. Close is enabled
     * after [closeSec]; [onClosed] gets whether the ad stayed up that long, and runs however the
     * dialog goes.
     */
    private fun showWebAd(
        activity: Activity,
        format: String,
        html: String?,
        url: String?,
        closeSec: Int,
        onClosed: (Boolean) -> Unit,
    ) {
        if (activity.isFinishing) { onClosed(false); return }
        AdWebView.baseUrl = ads.adsterra.siteUrl
        val web = AdWebView(
            activity,
            onImpression = { backend.track("ad_imp", "f" to format, "n" to "adsterra") },
            onClick = { backend.track("ad_click", "f" to format, "n" to "adsterra") },
            onHeightChanged = {},
        )
        if (html != null) web.loadAdCode(html, false) else web.loadUrl(url.orEmpty())
        var done = closeSec <= 0
        val dialog = AlertDialog.Builder(activity)
            .setView(web)
            .setPositiveButton(R.string.close, null)
            .setCancelable(false)
            .create()
        dialog.setOnShowListener {
            if (!done) {
                val close = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                close.isEnabled = false
                close.postDelayed({ done = true; close.isEnabled = true }, closeSec * 1000L)
            }
        }
        dialog.setOnDismissListener {
            web.destroy()
            onClosed(done)
        }
        dialog.show()
    }
}
