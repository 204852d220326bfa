/*
 * Builds the app's shared services once from the application context and exposes them as
 * properties, so every screen uses the same instances. Properties initialize top to bottom, so
 * each one is built after the properties it takes: http before site, and site and downloads before
 * updates. contentLang is shared state. http's Accept-Language lambda reads it, and a coroutine on
 * scope writes it from the content-language setting.
 */
package app.privavik.di

import android.content.Context
import app.privavik.core.ads.AdsManager
import app.privavik.core.ads.AdsterraAdsManager
import app.privavik.core.backend.Backend
import app.privavik.core.config.ConfigRepository
import app.privavik.core.database.AppDatabase
import app.privavik.core.datastore.SettingsRepository
import app.privavik.core.download.DownloadRepository
import app.privavik.core.download.Installer
import app.privavik.core.network.Http
import app.privavik.core.network.NetworkMonitor
import app.privavik.data.FavoritesRepository
import app.privavik.data.SearchHistoryRepository
import app.privavik.data.SiteRepository
import app.privavik.data.UpdatesRepository
import app.privavik.feature.home.collectContentLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** Lightweight service locator wiring the core layer together. */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so this long-lived container never holds on to a
     * shorter-lived context that was passed in.
     */
    private val app = context.applicationContext

    val config = ConfigRepository(app)
    val settings = SettingsRepository(app)
    val network = NetworkMonitor(app)
    val db = AppDatabase.build(app)

    /** Current site language; every request sends it as Accept-Language. */
    val contentLang: MutableStateFlow<String> = MutableStateFlow("en")

    /**
     * Both providers are lambdas, so later changes to config or contentLang are picked up. For
     * example, "ru" yields "ru-RU,ru;q=0.9,en;q=0.5", and any other value, including the default
     * "en", yields the English header.
     */
    val http: Http = Http(
        context = app,
        userAgent = { config.current.userAgent },
        acceptLanguage = { if (contentLang.value == "ru") "ru-RU,ru;q=0.9,en;q=0.5" else "en-US,en;q=0.9" },
    )
    val site: SiteRepository = SiteRepository(http, config, settings, db.pageCache())

    val favorites = FavoritesRepository(db.favorites())
    val searchHistory = SearchHistoryRepository(db.searchHistory())

    // Created on first use; DownloadRepository receives it through a provider.
    val installer: Installer by lazy { Installer(app, db.downloads()) }
    /**
     * Passing a lambda instead of installer keeps the lazy value unbuilt here; it is created the
     * first time the provider is invoked.
     */
    val downloads: DownloadRepository = DownloadRepository(
        app, db.downloads(), db.trackedApps(), settings, site, http, network,
        installerProvider = { installer },
    )
    val updates = UpdatesRepository(db.trackedApps(), site, downloads, settings)

    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope or the other
     * coroutines running in it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The init block runs in declaration order, after scope exists but before backend and ads are
     * assigned.
     */
    init {
        // contentLang follows the content-language setting.
        scope.launch { contentLanguageFlow().collect { contentLang.value = it } }
    }

    /** The content language of every settings value, for the home screen's reloads. */
    fun contentLanguageFlow(): Flow<String> = flow { collectContentLanguage(this@AppContainer) }

    /**
     * backend receives scope, so its coroutines share the same supervisor job.
     */
    val backend: Backend = Backend(app, scope, config)
    val ads: AdsManager = AdsterraAdsManager(config, backend)
}
