package app.privavik.ui.navigation

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.privavik.BuildConfig
import app.privavik.R
import app.privavik.core.backend.Announcement
import app.privavik.core.backend.CustomApp
import app.privavik.core.backend.HouseAd
import app.privavik.core.config.RemoteConfig
import app.privavik.core.config.SiteConfig
import app.privavik.core.model.AppItem
import app.privavik.feature.info.TelegramButtonText
import app.privavik.ui.components.AnnouncementDialog
import app.privavik.ui.components.AppUpdateCard
import app.privavik.ui.components.AppUpdateDialog
import app.privavik.ui.components.HouseInterstitial
import app.privavik.ui.components.LocalOpenLink
import app.privavik.ui.components.LocalSnackbar
import app.privavik.ui.components.NotificationPermissionPrompt
import app.privavik.ui.components.SplashState
import app.privavik.ui.components.container
import app.privavik.ui.components.openInBrowser
import app.privavik.ui.theme.AppIcons
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

private val homeTab = Tab(HomeRoute, HomeRoute::class, R.string.nav_home, AppIcons.navHomeOutline, AppIcons.navHome)
private val gamesTab = Tab(GamesRoute, GamesRoute::class, R.string.nav_games, AppIcons.navGamesOutline, AppIcons.navGames)
private val miniTab = Tab(MiniGamesRoute, MiniGamesRoute::class, R.string.nav_mini_games, AppIcons.rocket, AppIcons.rocket)
private val appsTab = Tab(AppsRoute, AppsRoute::class, R.string.nav_apps, AppIcons.navAppsOutline, AppIcons.navApps)
private val downloadsTab = Tab(DownloadsRoute, DownloadsRoute::class, R.string.nav_downloads, AppIcons.navDownloadsOutline, AppIcons.navDownloads)
private val settingsTab = Tab(SettingsRoute, SettingsRoute::class, R.string.nav_settings, AppIcons.navSettingsOutline, AppIcons.navSettings)

// Five tabs either way: with mini-games on, the mini-games tab takes the place of Settings.
private fun tabsFor(miniGamesEnabled: Boolean): List<Tab> = if (miniGamesEnabled) {
    listOf(homeTab, gamesTab, miniTab, appsTab, downloadsTab)
} else {
    listOf(homeTab, gamesTab, appsTab, downloadsTab, settingsTab)
}

/**
 * Maps a site link to an in-app route: a "story" query opens a search, a project page
 * opens its detail, a tags index opens the collections, the site root opens Home and any
 * other path a list. Returns null for links that can't be mapped.
 */
fun routeForUrl(url: String, site: SiteConfig): Any? {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    val base = Uri.parse(site.base)
    val host = uri.host?.removePrefix("") ?: return null
    if (host != base.host) return null
    val path = uri.path ?: ""
    uri.getQueryParameter("story")?.let { return SearchRoute(it) }
    if (path.contains("/news")) return null
    return when {
        Regex("/\\d+-[^/]+\\.html$").containsMatchIn(path) -> DetailRoute(url)
        path.contains("/tags/") && path.trimEnd(*charArrayOf('/')).substringAfterLast("/tags").isEmpty() ->
            CollectionsRoute
        else -> {
            val trimmed = path.trim(*charArrayOf('/'))
            if (trimmed.isEmpty() || trimmed == base.path.orEmpty().trim('/')) HomeRoute else ListRoute(url)
        }
    }
}

@Composable
fun AppRoot(pendingRoute: Flow<String>, onConsumed: () -> Unit) {
    val container = container()
    val context = LocalContext.current
    val navController = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val backStack by navController.currentBackStackEntryAsState()
    val destination = backStack?.destination
    val config by container.config.config.collectAsState()
    val miniGamesEnabled = config.games.enabled
    // Site links are mapped against the site of the content language.
    val contentLanguage by remember {
        container.settings.settings.map { it.contentLanguage }.distinctUntilChanged()
    }.collectAsState(initial = container.contentLang.value)
    val tabs = remember(miniGamesEnabled) { tabsFor(miniGamesEnabled) }
    // The bottom bar is shown only on the tab destinations.
    val showBottomBar = tabs.any { tab -> destination?.hierarchy?.any { it.hasRoute(tab.cls) } == true }

    // Download count for the Downloads tab badge.
    val activeDownloads by remember {
        container.downloads.observeAll()
            .map { list -> list.count { it.status.isActive } }
            .distinctUntilChanged()
    }.collectAsState(initial = 0)

    // Report every screen change to the backend, named by the route's class name
    // without its package, arguments and "Route" suffix.
    LaunchedEffect(destination) {
        val name = destination?.route
            ?.substringAfterLast('.')
            ?.substringBefore('/')
            ?.substringBefore('?')
            ?.removeSuffix("Route")
        if (name != null) container.backend.track("screen", "name" to name)
    }

    // Opens a tapped link inside the app where it maps to a route; anything that
    // can't be mapped goes to the browser.
    val openInApp: (String) -> Unit = remember(navController) {
        { link ->
            // A custom-app link opens that app's page.
            val customId = CustomApp.idFrom(link)
            if (customId != null) {
                navController.navigate(CustomAppRoute(customId))
            } else when {
                // A referral link stores the code and opens Rewards.
                link.startsWith("privavik://ref/") -> {
                    container.backend.setPendingReferral(link.removePrefix("privavik://ref/"))
                    navController.navigate(RewardsRoute)
                }
                link == "privavik://rewards" -> navController.navigate(RewardsRoute)
                link == "privavik://games" -> navigateTab(navController, MiniGamesRoute)
                link == "privavik://downloads" -> navigateTab(navController, DownloadsRoute)
                else -> {
                    val route = routeForUrl(link, config.siteFor(contentLanguage))
                    when (route) {
                        null -> openInBrowser(context, link)
                        // Home is a top-level tab, so enter it through the tab.
                        HomeRoute -> navigateTab(navController, HomeRoute)
                        else -> navController.navigate(route)
                    }
                }
            }
        }
    }

    var houseAd by remember { mutableStateOf<HouseAd?>(null) }
    var houseClose by remember { mutableStateOf<(() -> Unit)?>(null) }
    DisposableEffect(Unit) {
        // The ads layer shows its house ads through this composable.
        container.ads.setHousePresenter { ad, onClose ->
            houseAd = ad
            houseClose = onClose
        }
        onDispose {
            container.ads.setHousePresenter(null)
        }
    }
    // Handle a pending deep link (e.g. a notification tap) once, when it arrives.
    val pending by pendingRoute.collectAsState(initial = null)
    // The NavHost has no graph until its first destination is shown; the route waits for it.
    LaunchedEffect(pending, destination == null) {
        val route = pending ?: return@LaunchedEffect
        if (destination == null) return@LaunchedEffect
        when (route) {
            "downloads" -> navigateTab(navController, DownloadsRoute)
            "updates" -> navController.navigate(UpdatesRoute)
            else -> if (route.startsWith("http") || route.startsWith("privavik://")) {
                openInApp(route)
            }
        }
        onConsumed()
    }

    // Maintenance gates the whole app - no navigation, no dismiss. Checked first,
    // ahead of the force-update screen.
    if (config.maintenance.enabled) {
        MaintenanceScreen(config)
        return
    }
    // A minimum-version or forced update blocks the whole app.
    if (config.app.apkUrl.isNotBlank() &&
        (config.app.minVersionCode > BuildConfig.VERSION_CODE ||
            (config.app.force && config.app.latestVersionCode > BuildConfig.VERSION_CODE))
    ) {
        ForceUpdateScreen(config)
        return
    }

    // Prompts wait until the splash is gone.
    val splashUp = SplashState.visible
    if (!splashUp) {
        SelfUpdateDialog(config)
        NotificationPermissionPrompt()
    }
    var announcement by remember { mutableStateOf<Announcement?>(null) }
    // Show the next announcement a moment after the splash is gone.
    val announcements by container.backend.announcements.collectAsState()
    LaunchedEffect(announcements, splashUp) {
        if (announcement == null && !splashUp) {
            delay(1_200)
            announcement = container.backend.nextAnnouncement()
        }
    }

    // Open a catalog item: a custom app gets its own page, anything else a detail page.
    val openItem: (AppItem) -> Unit = { item ->
        val customId = CustomApp.idFrom(item.url)
        if (customId != null) {
            navController.navigate(CustomAppRoute(customId))
        } else {
            navController.navigate(DetailRoute(url = item.url, title = item.title, icon = item.icon))
        }
    }

    // Open a detail page directly by URL.
    val openDetail: (String, String, String) -> Unit = { url, title, coverUrl ->
        navController.navigate(DetailRoute(url = url, title = title, icon = coverUrl))
    }

    CompositionLocalProvider(
        LocalSnackbar provides { msg -> scope.launch { snackbar.showSnackbar(msg) } },
        LocalOpenLink provides openInApp,
    ) {
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar {
                    tabs.forEach { tab ->
                        val selected = destination?.hierarchy?.any { it.hasRoute(tab.cls) } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navigateTab(navController, tab.route)
                            },
                            icon = {
                                if (tab.route == DownloadsRoute && activeDownloads > 0)
                                    BadgedBox(badge = {
                                        Badge { Text(activeDownloads.toString()) }
                                    }) { Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = null) }
                                else Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = null)
                            },
                            label = { Text(stringResource(tab.label)) },
                        )
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(snackbar) { data ->
                Snackbar(
                    snackbarData = data,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                )
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        AppNavHost(
            navController = navController,
            padding = padding,
            openItem = openItem,
            openDetail = openDetail,
            miniGamesEnabled = miniGamesEnabled,
            scope = scope,
            container = container,
        )
    }

    announcement?.let { a ->
        AnnouncementDialog(a) {
            container.backend.markAnnouncementShown(a)
            announcement = null
            // After the user dismisses one, show the next queued announcement
            // (if several were pending) after a short beat.
            scope.launch { delay(2_000); announcement = container.backend.nextAnnouncement() }
        }
    }
    houseAd?.let { ad ->
        HouseInterstitial(ad) {
            houseAd = null
            houseClose?.invoke()
            houseClose = null
        }
    }
    }
}

/**
 * Switch bottom-nav tabs while keeping each tab's own back stack - a screen
 * pushed inside a tab (e.g. an app's page) is still there on return.
 */
internal fun navigateTab(navController: NavHostController, route: Any) {
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

private var updateLaterThisSession = false

@Composable
private fun MaintenanceScreen(config: RemoteConfig) {
    val m = config.maintenance
    val container = container()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Disables the button while the check runs.
    var checking by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(84.dp),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                m.title.ifBlank { stringResource(R.string.maintenance) },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                m.message.ifBlank { stringResource(R.string.maintenance_body) },
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            if (m.until.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Text(
                        stringResource(R.string.maintenance_until, m.until),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    checking = true
                    scope.launch {
                        container.config.refresh()
                        checking = false
                    }
                },
                enabled = !checking,
                content = { MaintenanceButtonText() },
            )
            if (config.links.telegram.isNotBlank()) {
                TextButton(
                    onClick = { openInBrowser(context, config.links.telegram) },
                    content = { TelegramButtonText() },
                )
            }
        }
    }
}

@Composable
private fun ForceUpdateScreen(config: RemoteConfig) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.widthIn(max = 440.dp)) {
            AppUpdateCard(config.app, true, null, null)
        }
    }
}

/**
 * Offers a newer version unless it was skipped or put off for this session. Like every
 * other prompt in the app it waits for the splash to be gone.
 */
@Composable
private fun SelfUpdateDialog(config: RemoteConfig) {
    val container = container()
    val scope = rememberCoroutineScope()
    val app = config.app
    var skipped by remember { mutableStateOf<Int?>(null) }
    var dismissed by remember { mutableStateOf(updateLaterThisSession) }

    LaunchedEffect(app.latestVersionCode) {
        skipped = container.settings.skippedAppVersion()
    }
    val newer = app.latestVersionCode > BuildConfig.VERSION_CODE
    // "Later" stays away for the session; a fresh launch asks again.
    val shouldOffer = newer &&
        app.apkUrl.isNotBlank() &&
        skipped != null &&
        (skipped != app.latestVersionCode) &&
        !dismissed
    if (!shouldOffer) return

    AppUpdateDialog(
        app,
        {
            scope.launch {
                container.settings.setSkippedAppVersion(app.latestVersionCode)
                skipped = app.latestVersionCode
            }
        },
        {
            updateLaterThisSession = true
            dismissed = true
        },
    )
}
