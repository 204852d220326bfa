/*
 * Callback that calls load on the home view model each time it runs.
 */
package app.privavik.feature.home

private class HomeRefreshLoad(private val receiver: HomeViewModel) : () -> Unit {
    override fun invoke() = receiver.load()
}
