/*
 * Wraps SearchViewModel.loadMore as a no-argument lambda; each invocation forwards one call.
 */
package app.privavik.feature.search

private class LoadMoreFunction(private val viewModel: SearchViewModel) : () -> Unit {
  override fun invoke() { viewModel.loadMore() }
}
