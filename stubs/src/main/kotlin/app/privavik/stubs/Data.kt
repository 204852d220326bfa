// The data files behind the stand-in servers: resources/stubs/catalogue.json (the apps and games
// of the catalogue site) and resources/stubs/backend.json (the backend's rules, tasks, custom apps,
// mini-games, pushes, announcements and house ads).
package app.privavik.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json

internal val dataJson = Json { ignoreUnknownKeys = true }

internal inline fun <reified T> resource(name: String): T {
    val text = Stubs::class.java.getResourceAsStream("/stubs/$name")?.bufferedReader()?.use { it.readText() }
        ?: error("missing resource stubs/$name")
    return dataJson.decodeFromString(text)
}

/** A text in the site's two languages. */
@Serializable
data class L10n(val en: String = "", val ru: String = "") {
    fun of(lang: String) = if (lang == "ru" && ru.isNotBlank()) ru else en
}

@Serializable
data class L10nList(val en: List<String> = emptyList(), val ru: List<String> = emptyList()) {
    fun of(lang: String) = if (lang == "ru" && ru.isNotEmpty()) ru else en
}

@Serializable
data class CategoryData(val slug: String, val kind: String, val en: String, val ru: String) {
    fun name(lang: String) = if (lang == "ru") ru else en
}

@Serializable
data class TagData(val slug: String, val en: String, val ru: String) {
    fun name(lang: String) = if (lang == "ru") ru else en
}

@Serializable
data class AppData(
    val id: Int,
    val slug: String,
    val kind: String,
    val title: String,
    val category: String,
    @SerialName("package") val packageName: String,
    val version: String,
    val versionCode: Int = 0,
    val sizeKb: Int,
    val obbKb: Int = 0,
    val minSdk: Int = 21,
    val abis: List<String> = emptyList(),
    val badges: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val useful: Boolean = false,
    val updated: String,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val downloads: Int = 0,
    val featured: Boolean = false,
    val screenshots: Int = 2,
    val color: String = "",
    val headline: L10n = L10n(),
    val description: L10nList = L10nList(),
    val modInfo: L10nList = L10nList(),
) {
    val isGame get() = kind == "game"
    val code get() = if (versionCode > 0) versionCode else Apks.versionCode(version)
    val spec get() = ApkSpec(packageName, version, code, title, minSdk, sizeKb)
}

@Serializable
data class NewsData(
    val id: Int,
    val slug: String,
    val date: String,
    val author: String = "",
    val title: L10n,
    val body: L10nList = L10nList(),
)

@Serializable
data class CatalogueData(
    val categories: List<CategoryData>,
    val tags: List<TagData>,
    val apps: List<AppData>,
    val news: List<NewsData> = emptyList(),
)

@Serializable
data class ReferralRules(
    val enabled: Boolean = true,
    val rewardCoins: Int = 100,
    val newUserCoins: Int = 50,
    val adFreeCost: Int = 300,
    val adFreeHours: Int = 24,
    val applyWindowDays: Int = 7,
)

@Serializable
data class TaskData(val id: String, val enabled: Boolean = true, val coins: Int, val limit: Int = 1, val minutes: Int = 0, val count: Int = 0)

@Serializable
data class AnnouncementData(
    val id: Long,
    val title: String,
    val message: String = "",
    val image: String = "",
    val buttonText: String = "",
    val buttonUrl: String = "",
    val frequency: String = "once",
    val dismissible: Boolean = true,
    val minVersion: Int = 0,
    val maxVersion: Int = 0,
)

@Serializable
data class HouseAdData(
    val id: Long, val type: String, val weight: Int = 1, val title: String = "", val body: String = "",
    val image: String = "", val icon: String = "", val url: String = "", val cta: String = "",
)

@Serializable
data class PushData(val id: Long, val title: String = "", val message: String = "", val image: String = "", val url: String = "")

@Serializable
data class CustomAppData(
    val id: Long,
    val kind: String = "game",
    val title: String,
    @SerialName("package") val packageName: String,
    val version: String,
    val sizeKb: Int,
    val minSdk: Int = 21,
    val category: String = "",
    val badges: List<String> = emptyList(),
    val featured: Boolean = false,
    val downloads: Int = 0,
    val screenshots: Int = 2,
    val color: String = "",
    val description: String = "",
    val modInfo: String = "",
) {
    val spec get() = ApkSpec(packageName, version, Apks.versionCode(version), title, minSdk, sizeKb)
}

@Serializable
data class MiniGameData(
    val id: Long, val title: String, val category: String = "", val orientation: String = "any",
    val featured: Boolean = false, val color: String = "", val description: String = "",
)

@Serializable
data class BackendData(
    val referral: ReferralRules = ReferralRules(),
    val tasksEnabled: Boolean = true,
    val tzOffsetMin: Int = 300,
    val checkinRewards: List<Int> = emptyList(),
    val tasks: List<TaskData> = emptyList(),
    val announcements: List<AnnouncementData> = emptyList(),
    val houseAds: List<HouseAdData> = emptyList(),
    val push: List<PushData> = emptyList(),
    val apps: List<CustomAppData> = emptyList(),
    val games: List<MiniGameData> = emptyList(),
)
