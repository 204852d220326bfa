package app.privavik.feature.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and reused, so callers get the same instance on every recomposition.
 */
object `ComposableSingletons$DetailScreenKt` {
  internal val lambda_1: @Composable () -> Unit = { DetailScreenLambda1() }

  internal val lambda_2: @Composable () -> Unit = { DetailScreenLambda2() }

  internal val lambda_3: @Composable () -> Unit = { DetailScreenLambda3() }

  /**
   * The RowScope receiver means this content runs inside a Row-based slot.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = { DetailScreenLambda4() }

  internal val lambda_5: @Composable () -> Unit = { DetailScreenLambda5() }

  internal val lambda_6: @Composable RowScope.() -> Unit = { DetailScreenLambda6() }

  internal val lambda_7: @Composable RowScope.() -> Unit = { DetailScreenLambda7() }

  internal val lambda_8: @Composable RowScope.() -> Unit = { DetailScreenLambda8() }
}
