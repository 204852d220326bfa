/*
 * Forwards each received query string to SearchViewModel.removeRecent as a one-argument lambda.
 */
package app.privavik.feature.search

internal class RemoveRecentFunction(private val viewModel: SearchViewModel) : (String) -> Unit {
  override fun invoke(query: String) { viewModel.removeRecent(query) }
}
