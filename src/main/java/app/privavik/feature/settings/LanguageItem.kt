/*
 * Shows the app-language settings row; its subtitle comes from the appLang string passed in, and a
 * click writes "app_lang" into the shared dialog slot.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.ui.theme.AppIcons

internal class LanguageItem(
    private val appLang: String,
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // "en" and "ru" get their language names; any other value falls back to the theme_system
        // label.
        Item(
            icon = AppIcons.language,
            title = stringResource(R.string.settings_app_language),
            subtitle = stringResource(
                when (appLang) {
                    "en" -> R.string.lang_english
                    "ru" -> R.string.lang_russian
                    else -> R.string.theme_system
                },
            ),
            onClick = { dialog.value = "app_lang" },
        )
    }
}
