package app.privavik.core.config

import kotlinx.serialization.Serializable

/**
 * Remote config: selectors, ads, maintenance text, links, UA, countdown,
 * trending labels and the other tunables. Code holds only the fallback
 * defaults. Every field has a default so partial JSON still parses.
 */
@Serializable
data class RemoteConfig(
    val schemaVersion: Int = 1,
    /** User agent string. */
    val userAgent: String = DEFAULT_UA,
    /** Default countdown in seconds. */
    val countdownSeconds: Int = 10,
    val site: Map<String, SiteConfig> = mapOf("en" to SiteConfig.EN, "ru" to SiteConfig.RU),
    val selectors: Selectors = Selectors(),
    val ads: AdsConfig = AdsConfig(),
    val app: AppUpdateConfig = AppUpdateConfig(),
    val maintenance: Maintenance = Maintenance(),
    val links: Links = Links(),
    /** Default trending labels. */
    val trending: List<String> = listOf(
        "Minecraft", "Brawl Stars", "Car Parking", "GTA", "Toca Boca", "Spotify",
    ),
    val referral: ReferralConfig = ReferralConfig(),
    val games: GamesConfig = GamesConfig(),
    val house: HouseConfig = HouseConfig(),
    val tasks: TasksConfig = TasksConfig(),
) {
    /** Site config for [lang], falling back to the "en" entry and then to the built-in English one. */
    fun siteFor(lang: String): SiteConfig = site[lang] ?: site["en"] ?: SiteConfig.EN

    /**
     * Holds built-in fallbacks that constructor defaults refer to before any remote value arrives.
     */
    companion object {
        /**
         * Fallback for userAgent when the remote JSON leaves the field out. It is const, so the
         * constructor default can use it. The string reads as mobile Chrome on Android, with the
         * app's own token added at the end.
         */
        const val DEFAULT_UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36 PrivaVik/1.0"
    }
}
