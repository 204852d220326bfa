package app.privavik.feature.detail

/** Returns [DetailViewModel.load] as a callback. */
internal fun loadAction(viewModel: DetailViewModel): () -> Unit = viewModel::load
