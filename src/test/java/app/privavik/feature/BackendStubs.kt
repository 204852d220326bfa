package app.privavik.feature

import app.privavik.stubs.Stubs
import java.net.URI

/**
 * Starts the stubs/ servers once, where the build points the app (the privavik.api_base and
 * privavik.config_url properties that BuildConfig reads once per test JVM); every test class shares
 * them, and they run until the test JVM ends.
 */
fun startBackendStubs(): Stubs.Running = shared

private val shared: Stubs.Running by lazy {
    Stubs.start(apiPort = port("privavik.api_base"), configPort = port("privavik.config_url"))
}

private fun port(property: String) = URI(System.getProperty(property)).port
