package app.privavik.core.ads

import android.app.Activity
import app.privavik.core.backend.HouseAd

/** What the screens ask of the ads layer. An empty code means "no ad here". */
interface AdsManager {
    /** Banner code; [wide] asks for the 728-wide one where there is room. */
    fun bannerCode(wide: Boolean): String

    fun nativeCode(): String

    /** List items between two native ads. */
    val nativeEvery: Int

    /** The UI's way to show a house interstitial; it calls the second argument once closed. */
    fun setHousePresenter(presenter: ((HouseAd, () -> Unit) -> Unit)?)

    val rewardedEnabled: Boolean
    val isRewardedReady: Boolean

    /** Shows a rewarded ad; [onResult] gets whether the reward was earned. */
    fun showRewarded(activity: Activity, onResult: (Boolean) -> Unit)

    /** Shows an interstitial when one is due; [onDone] always runs, shown or not. */
    fun showInterstitial(activity: Activity, onDone: () -> Unit)

    /** Shows an interstitial on every detailInterstitialEvery-th detail open ([n] is the count). */
    fun maybeShowDetailInterstitial(activity: Activity, n: Int)
}
