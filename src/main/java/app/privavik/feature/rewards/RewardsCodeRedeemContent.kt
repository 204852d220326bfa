/*
 * Renders a card where the user types a code and applies it. The code text and the busy flag live
 * in MutableState objects handed in by the caller, so this class only reads and writes them, and
 * Compose redraws the card when they change. Tapping the button sets the busy flag and starts
 * redeemRewardsCode in the given scope, passing along the same states, the snackbar callback and
 * the message map.
 */
package app.privavik.feature.rewards

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.privavik.R
import app.privavik.core.config.ReferralConfig
import app.privavik.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing the composable function type lets an instance be passed anywhere a composable
 * content lambda is expected, with invoke as its body.
 */
internal class RewardsCodeRedeemContent(
    private val ref: ReferralConfig,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snack: (String) -> Unit,
    private val msg: Map<String, String>,
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Busy is set before the coroutine starts, so the button's enabled check is false on the next
     * recomposition and repeated taps cannot start a second redeem while one is pending. Nothing
     * in this class sets busy back to false.
     */
    private fun launchRewardsRedeem(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        container: AppContainer,
        snack: (String) -> Unit,
        msg: Map<String, String>,
        code: MutableState<String>,
    ) {
        busy.value = true
        scope.launch {
            redeemRewardsCode(container, snack, msg, busy, code)
        }
    }

    @Composable
    override fun invoke() {
        Column(Modifier.padding(18.dp)) {
            Text(
                stringResource(R.string.have_code),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The description string is formatted with ref.newUserCoins as its argument.
            Text(
                stringResource(R.string.have_code_desc, ref.newUserCoins),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Upper-casing runs before the filter, and the cap applies after filtering. So
                // typed "ab-c 12" becomes "ABC12", and dropped characters do not count toward the
                // 10-character limit.
                OutlinedTextField(
                    value = codeState.value,
                    // Keep only upper-case letters and digits, at most 10 characters
                    onValueChange = { codeState.value = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(10) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    placeholder = { Text("MODGRINCLUB") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                Spacer(Modifier.width(10.dp))
                // Enabled only while no redeem is in flight and the code has at least 4
                // characters: "AB1" keeps it disabled, "AB12" enables it.
                Button(
                    onClick = {
                        launchRewardsRedeem(
                            scope,
                            busyState,
                            container,
                            snack,
                            msg,
                            codeState
                        )
                    },
                    enabled = !busyState.value && codeState.value.length >= 4,
                    modifier = Modifier.height(56.dp),
                ) { Text(stringResource(R.string.apply)) }
            }
        }
    }
}
