/*
 * Wraps the shared BannerAd composable so callers write DetailBannerAd().
 */
package app.privavik.feature.detail

import androidx.compose.runtime.Composable

import app.privavik.ui.components.BannerAd

internal object DetailBannerAd {
  @Composable
  operator fun invoke() {
    BannerAd()
  }
}
