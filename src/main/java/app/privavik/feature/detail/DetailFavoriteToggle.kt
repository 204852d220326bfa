/*
 * A plain function object that forwards each call to the view model's toggleFavorite.
 */
package app.privavik.feature.detail

internal class DetailFavoriteToggle(private val viewModel: DetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite()
    }
}
