/*
 * Renders a single-line, transparent text field whose text mirrors SearchViewModel state rather
 * than holding its own. Each edit goes to model.onQuery, the clear icon sends an empty query, and
 * the keyboard's Search action hides the keyboard before calling model.submit. The focus requester
 * is attached through the modifier, so focus requests on it reach this field once it is composed.
 */
package app.privavik.feature.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.res.stringResource
import app.privavik.R

/**
 * Composes the text field into the container.
 */
internal class SearchBarContent(
  private val model: SearchViewModel,
  private val focus: FocusRequester,
  private val keyboard: SoftwareKeyboardController?,
  private val state: State<SearchState>
) {
  @Composable
  operator fun invoke() {
    // Reading state.value during composition makes this recompose when the state changes; if
    // onQuery does not update query, typed text will not show.
    val query = state.value.query
    // The clear icon appears only while the query is non-empty; with no keyboard controller,
    // Search still submits.
    TextField(
      value = query,
      onValueChange = model::onQuery,
      modifier = Modifier.fillMaxWidth().focusRequester(focus),
      placeholder = { Text(stringResource(R.string.search_hint)) },
      trailingIcon = { if (state.value.query.isNotEmpty()) IconButton(onClick = { model.onQuery("") }) { Icon(Icons.Default.Clear, null) } },
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(
        onSearch = { keyboard?.hide(); model.submit() }
      ),
      singleLine = true,
      colors = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
      )
    )
  }
}
