// One entry point for the stand-ins of the three servers the app reads and that cannot be had
// here: the catalogue site (SiteStub), the backend API (BackendStub) and the remote config
// (ConfigStub), each a small HTTP server on 127.0.0.1. Tests and the start command call
// Stubs.start(); `main` starts them on the ports given and prints their URLs.
package app.privavik.stubs

import java.util.concurrent.CountDownLatch

object Stubs {
    /** The three running servers. */
    class Running(
        val site: SiteStub,
        val backend: BackendStub,
        val config: ConfigStub,
        val clock: StubClock,
    ) : AutoCloseable {
        /** Site root; the RU base (SiteConfig.RU.base is the root). */
        val siteBase: String get() = site.root
        /** The EN base, root + "en/". */
        val siteEnBase: String get() = site.base(SiteStub.EN)
        /** Backend base for BuildConfig.API_BASE (ends with "/"; paths are "v1/..."). */
        val apiBase: String get() = backend.root
        /** Remote config URL for BuildConfig.CONFIG_URL. */
        val configUrl: String get() = config.url

        /** Moves the stubs' clock forward, e.g. to the next task day or past a download link's lifetime. */
        fun advanceClock(ms: Long) { clock.shiftMs += ms }

        fun stop() {
            config.stop()
            backend.stop()
            site.stop()
        }

        override fun close() = stop()
    }

    /**
     * Starts the three servers; port 0 takes any free port. [linkTtlSec] is how long a download
     * link from a CDN page stays valid.
     */
    fun start(sitePort: Int = 0, apiPort: Int = 0, configPort: Int = 0, linkTtlSec: Long = 3600): Running {
        val catalogue = resource<CatalogueData>("catalogue.json")
        val backendData = resource<BackendData>("backend.json")
        val clock = StubClock()
        val site = SiteStub(catalogue, clock, linkTtlSec, sitePort)
        val backend = try {
            BackendStub(backendData, clock, site.root, apiPort)
        } catch (t: Throwable) {
            site.stop(); throw t
        }
        val config = try {
            ConfigStub(
                site.root, backend.root, backendData,
                catalogue.apps.sortedByDescending { it.downloads }.take(6).map { it.title }, configPort,
            )
        } catch (t: Throwable) {
            backend.stop(); site.stop(); throw t
        }
        return Running(site, backend, config, clock)
    }
}

/** `main [sitePort [apiPort [configPort]]]`: starts the stubs and serves until the process ends. */
fun main(args: Array<String>) {
    val ports = args.map { it.toInt() }
    val r = Stubs.start(ports.getOrElse(0) { 0 }, ports.getOrElse(1) { 0 }, ports.getOrElse(2) { 0 })
    println("site (ru base) ${r.siteBase}")
    println("site (en base) ${r.siteEnBase}")
    println("api base       ${r.apiBase}")
    println("config url     ${r.configUrl}")
    System.out.flush()
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { r.stop(); done.countDown() })
    done.await()
}
