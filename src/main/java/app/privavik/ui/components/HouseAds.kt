/*
 * Renders promoted content in four Compose forms: a one-row list banner, a card, a full-screen
 * interstitial with a skip countdown, and an announcement dialog. The three HouseAd views follow
 * one pattern. Each reports "house_imp" through container().backend.track when shown. On a tap it
 * reports "house_click" and then passes the ad's url to the opener read from LocalOpenLink. A link
 * opens only when its url is non-blank. AnnouncementDialog reads an Announcement instead, tracks
 * nothing, and shares only the link opener.
 */
package app.privavik.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.privavik.R
import app.privavik.core.backend.Announcement
import app.privavik.core.backend.HouseAd

import coil.compose.AsyncImage

import kotlinx.coroutines.delay

/**
 * Holds the function every view here calls to open a url. The default is an empty lambda, so
 * without a provider higher in the tree a tap is still tracked but opens nothing. Because it is a
 * static local, swapping the provided value recomposes the whole subtree below the provider.
 */
val LocalOpenLink = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Draws the small badge that marks content as an ad, using the primary colour. Callers pass
 * alignment or padding through modifier, and the clip, background and inner padding are applied
 * after it.
 */
@Composable
private fun AdLabel(modifier: Modifier = Modifier) =
    Text(
        stringResource(R.string.ad),
        modifier =
            modifier
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = 5.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )

/** A thin in-list banner: one row [AD]  icon  title / body  [ Cta ], or a full image banner. */
@Composable
fun HouseBanner(
    ad: HouseAd,
    modifier: Modifier = Modifier,
) {
    // This container supplies the backend that receives the impression and click events.
    val container = container()
    val openLink = LocalOpenLink.current
    // Keyed on ad.id, so the impression is sent once each time an ad id enters composition. It is
    // sent again if the id changes or the banner leaves composition and comes back, but not on
    // ordinary recomposition.
    LaunchedEffect(ad.id) { container.backend.track("house_imp", "id" to ad.id) }
    // Remembered so the click lambda keeps the same identity across recompositions. It is rebuilt
    // only when the ad, the container or the opener changes, so it never calls a stale opener.
    val click =
        remember(ad, container, openLink) {
            {
                container.backend.track("house_click", "id" to ad.id)
                // A blank url still counts as a click; only the opening is skipped.
                if (ad.url.isNotBlank()) openLink(ad.url)
            }
        }
    Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        // The bare image banner is chosen only when there is an image and no title. For example,
        // image set and title "" gives the image Box, while image set and title "Foo" gives the
        // row layout.
        if (ad.image.isNotBlank() && ad.title.isBlank()) {
            // The whole 56dp strip is clickable, and the ad label is overlaid on the image's
            // top-left corner.
            Box(
                modifier = Modifier.fillMaxWidth().height(56.dp).clickable(onClick = click),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    ad.image,
                    ad.title,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                // This is declared after the image inside the Box, so it draws on top of it.
                AdLabel(Modifier.align(Alignment.TopStart).padding(4.dp))
            }
        } else {
            // Row layout: icon, label plus title and optional body, then a CTA button. The row
            // itself and the button both call the same click handler.
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp).clickable(onClick = click).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to the ad's image when no icon is set, so a titled ad with only an
                // image still shows a picture here.
                AppIcon(ad.icon.ifBlank { ad.image }, 40.dp)
                Spacer(Modifier.width(10.dp))
                // Weight 1f lets the text column take the width left over after the icon and
                // button, so long titles are ellipsized instead of pushing the button off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AdLabel()
                        Spacer(Modifier.width(6.dp))
                        Text(
                            ad.title,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (ad.body.isNotBlank()) {
                        Text(
                            ad.body,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Without a CTA text, the label falls back to the localized "open" string.
                Button(onClick = click, modifier = Modifier.height(34.dp), contentPadding = PaddingValues(horizontal = 14.dp)) {
                    Text(ad.cta.ifBlank { stringResource(R.string.open) })
                }
            }
        }
    }
}

/** A native card ad: [AD] header, body, optional image, CTA button. */
@Composable
fun HouseNativeCard(
    ad: HouseAd,
    modifier: Modifier = Modifier,
) {
    // Same tracking and click setup as HouseBanner: impression per ad id, and a remembered click
    // that tracks before opening a non-blank url.
    val container = container()
    val openLink = LocalOpenLink.current
    LaunchedEffect(ad.id) { container.backend.track("house_imp", "id" to ad.id) }
    val click =
        remember(ad, container, openLink) {
            {
                container.backend.track("house_click", "id" to ad.id)
                if (ad.url.isNotBlank()) openLink(ad.url)
            }
        }
    // The outer padding sits outside cardClick and the 14dp padding sits inside it. The card's
    // tappable shape is therefore inset from the list edges, and the content is inset within the
    // card.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .cardClick(MaterialTheme.shapes.large, click)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and its spacer are only added when an icon url exists, so the title column
            // starts at the left edge otherwise.
            if (ad.icon.isNotBlank()) {
                AppIcon(ad.icon, 44.dp)
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    ad.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AdLabel(Modifier.padding(top = 2.dp))
            }
        }
        // The body is capped at three lines here, against one in the banner.
        if (ad.body.isNotBlank()) {
            Text(
                ad.body,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When set, the image is cropped to a 16:9 frame at full card width.
        if (ad.image.isNotBlank()) {
            AsyncImage(
                ad.image,
                null,
                contentScale = ContentScale.Crop,
                modifier =
                    Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(14.dp)),
            )
        }
        // Same handler as the card surface, so tapping either one tracks a single click.
        Button(onClick = click, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text(ad.cta.ifBlank { stringResource(R.string.open) })
        }
    }
}

/** The full-screen interstitial ad; it can only be closed once the countdown has run out. */
@Composable
fun HouseInterstitial(
    ad: HouseAd,
    onClose: () -> Unit,
) {
    // The interstitial blocks closing until skipIn reaches 0. The dismiss callback and the
    // top-right control both check that value.
    val container = container()
    val openLink = LocalOpenLink.current
    // The countdown starts at 5 and is remembered, so it survives recomposition while the dialog
    // stays in composition.
    val skipIn = remember { mutableIntStateOf(5) }
    // Sends the impression, then decrements once per elapsed second (delay takes milliseconds): 5,
    // 4, 3, 2, 1, 0, about five seconds in all. Each decrement recomposes the digit badge, and
    // reaching 0 swaps it for the close button.
    LaunchedEffect(ad.id) {
        container.backend.track("house_imp", "id" to ad.id)
        while (skipIn.intValue > 0) {
            delay(1000)
            skipIn.intValue--
        }
    }
    // The target turns 1 after the first frame, so the scrim fades in from 0.
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown.value = true }
    // The scrim colour multiplies this by 0.92. For example, halfway through the 250ms tween alpha
    // is 0.5, giving a black scrim at 0.46 opacity.
    val alpha by animateFloatAsState(if (shown.value) 1f else 0f, tween(250), label = "a")
    // Taps outside never request dismissal. Back press still does by the library default, but it
    // is ignored until the countdown ends. Default width is off so the scrim can fill the screen.
    Dialog(
        onDismissRequest = { if (skipIn.intValue == 0) onClose() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.92f * alpha)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Insets keep the card clear of the status and navigation bars and centre it
            // vertically.
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The card is capped at 640dp tall. Its inner column scrolls, so long bodies or
                // images stay reachable instead of overflowing.
                Surface(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(
                        Modifier
                            .padding(20.dp)
                            .fillMaxWidth()
                            .verticalScroll(androidx.compose.foundation.rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            AdLabel()
                            Spacer(Modifier.width(8.dp))
                            // Unlike the banner, the title here has no line limit and wraps within
                            // the weighted space beside the label.
                            Text(
                                ad.title,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        if (ad.body.isNotBlank()) {
                            Text(
                                ad.body,
                                modifier = Modifier.padding(top = 10.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (ad.image.isNotBlank()) {
                            AsyncImage(
                                ad.image,
                                null,
                                contentScale = ContentScale.Crop,
                                modifier =
                                    Modifier
                                        .padding(top = 12.dp)
                                        .fillMaxWidth()
                                        .aspectRatio(16f / 9f)
                                        .clip(RoundedCornerShape(16.dp)),
                            )
                        }
                        // This click is not remembered, and it does not close the interstitial.
                        // Opening the link leaves the countdown and dialog in place.
                        Button(
                            onClick = {
                                container.backend.track("house_click", "id" to ad.id)
                                if (ad.url.isNotBlank()) openLink(ad.url)
                            },
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        ) {
                            Text(ad.cta.ifBlank { stringResource(R.string.open) })
                        }
                    }
                }
            }
            // Skip control: countdown until skippable, then a close ✕ (top-right).
            Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp)) {
                // While counting, a non-clickable circle shows the remaining seconds, so a tap
                // here does nothing until 0.
                if (skipIn.intValue > 0) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(skipIn.intValue.toString(), color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // Only at 0 does a tappable close icon appear; it calls onClose directly.
                    IconButton(
                        onClick = onClose,
                        colors = IconButtonDefaults.iconButtonColors(containerColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.2f), contentColor = androidx.compose.ui.graphics.Color.White),
                    ) { Icon(Icons.Rounded.Close, null) }
                }
            }
        }
    }
}

/** A developer announcement popup. */
@Composable
fun AnnouncementDialog(
    a: Announcement,
    onClose: () -> Unit,
) {
    // The container is fetched but this dialog sends no tracking events.
    val container = container()
    val openLink = LocalOpenLink.current
    // A non-dismissible announcement ignores back press and outside taps, so it can only be left
    // through the bottom button.
    Dialog(
        onDismissRequest = { if (a.dismissible) onClose() },
        properties = DialogProperties(dismissOnBackPress = a.dismissible, dismissOnClickOutside = a.dismissible),
    ) {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
        ) {
            Column(
                Modifier.padding(22.dp).fillMaxWidth().verticalScroll(androidx.compose.foundation.rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The image and its 14dp spacer appear together, so no gap is left above the title
                // when there is no image.
                if (a.image.isNotBlank()) {
                    AsyncImage(
                        a.image,
                        null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)),
                    )
                    Spacer(Modifier.height(14.dp))
                }
                Text(a.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                if (a.message.isNotBlank()) {
                    Text(
                        a.message,
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                // The extra action button appears only when buttonText is non-null and non-blank.
                // After this check, buttonText is smart-cast to non-null for the Text below.
                if (!a.buttonText.isNullOrBlank()) {
                    // This button opens buttonUrl only when that is non-blank. It does not close
                    // the dialog.
                    Button(
                        onClick = { if (a.buttonUrl.isNotBlank()) openLink(a.buttonUrl) },
                        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    ) {
                        Text(a.buttonText)
                    }
                }
                // This button always calls onClose. Only its label changes: "close" when
                // dismissible, "ok" when it is the only way out.
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text(if (a.dismissible) stringResource(R.string.close) else stringResource(R.string.ok))
                }
            }
        }
    }
}
