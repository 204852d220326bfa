/*
 * Adapts SearchViewModel.clearRecent into a plain no-argument lambda for callers expecting one.
 */
package app.privavik.feature.search

internal class ClearRecentFunction(private val viewModel: SearchViewModel) : () -> Unit {
  override fun invoke() { viewModel.clearRecent() }
}
