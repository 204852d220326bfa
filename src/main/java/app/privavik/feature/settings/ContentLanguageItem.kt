/*
 * Shows the content-language settings row inside a lazy list, reading the code from the shared
 * AppSettings state and requesting a dialog by writing a key into a shared mutable slot.
 */
package app.privavik.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.privavik.R
import app.privavik.core.datastore.AppSettings
import app.privavik.ui.theme.AppIcons

internal class ContentLanguageItem(
    private val state: State<AppSettings>,
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only "ru" shows Russian; any other code, unknown ones included, shows English.
        Item(
            icon = AppIcons.article,
            title = stringResource(R.string.settings_content_language),
            subtitle = stringResource(
                when (state.value.contentLanguage) {
                    "ru" -> R.string.lang_russian
                    else -> R.string.lang_english
                },
            ),
            onClick = { dialog.value = "content_lang" },
        )
    }
}
