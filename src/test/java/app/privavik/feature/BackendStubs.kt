package app.privavik.feature

import app.privavik.stubs.Stubs

/**
 * Starts the stubs/ servers and points the app at them. Call it from a @BeforeClass: BuildConfig
 * reads the properties when it loads, so they must be set before the app classes are first used.
 */
fun startBackendStubs(): Stubs.Running = Stubs.start().also {
    System.setProperty("privavik.api_base", it.apiBase)
    System.setProperty("privavik.config_url", it.configUrl)
}
