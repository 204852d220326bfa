/*
 * Defines reusable composable slots for info screens: a back-arrow icon, plus Telegram and Share
 * button contents that each pair an 18dp icon with a 6dp gap and a localized label.
 */
package app.privavik.feature.info

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privavik.R
import app.privavik.ui.theme.AppIcons

/**
 * The localized content description lets screen readers announce this icon, and the auto-mirrored
 * arrow flips in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }

/**
 * The icon has a null description because the text beside it already names the action.
 */
internal val TelegramButtonText: @Composable RowScope.() -> Unit = { Icon(AppIcons.telegram, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.telegram_short)) }

/**
 * Uses the same icon size and spacing as the Telegram slot.
 */
internal val ShareButtonText: @Composable RowScope.() -> Unit = { Icon(Icons.Filled.Share, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.share)) }
