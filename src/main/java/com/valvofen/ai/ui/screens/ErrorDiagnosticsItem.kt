/*
 * Renders the error card shown as one item of a lazy list. It has a header row with a warning
 * icon, a bold title and a Clear button, then a fixed explanatory line, then a panel of limited
 * height that lists every string in appErrors. The panel reads appErrors.value while composing, so
 * it recomposes whenever that State changes. The Clear button only calls
 * mainViewModel.clearErrors(); the list shown here changes only when the caller's State changes.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valvofen.ai.ui.viewmodel.MainViewModel

/**
 * As an extension on LazyItemScope, this can only be called inside a lazy list's item content. The
 * errors arrive as a State rather than a plain List, so the read of .value happens deep in the
 * panel rather than in the caller.
 */
@Composable
internal fun LazyItemScope.ErrorDiagnosticsItem(
    mainViewModel: MainViewModel,
    appErrors: State<List<String>>
) {
    val shape = RoundedCornerShape(16.dp)
    // The errorContainer fill and the 1dp border in the error color set the card apart from the
    // other items, and the test tag lets UI tests find it.
    Card(
        colors = CardDefaults
            .cardColors(
                containerColor = MaterialTheme
                    .colorScheme
                    .errorContainer
            ),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme
                .error
        ),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(
                tag = "error_diagnostics_card"
            ),
        shape = shape
    ) {
        Column(
            modifier = Modifier
                .padding(
                    all = 16.dp
                )
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "Error icon",
                    tint = MaterialTheme
                        .colorScheme
                        .error
                )
                Spacer(
                    modifier = Modifier.width(
                        width = 8.dp
                    )
                )
                Text(
                    text = "Issue detected",
                    color = MaterialTheme
                        .colorScheme
                        .onErrorContainer,
                    style = MaterialTheme
                        .typography
                        .labelLarge
                        .copy(
                            fontWeight = FontWeight.Bold
                        )
                )
                // The spacer is weighted because it sits in a Row; it takes all the leftover
                // width, which pushes the Clear button to the right edge.
                Spacer(
                    modifier = Modifier
                        .weight(
                            weight = 1f
                        )
                )
                // The small content padding and the fixed 28dp height keep the button compact, so
                // it fits the header row beside the label.
                val paddingValues = PaddingValues(
                    horizontal = 8.dp,
                    vertical = 2.dp
                )
                val buttonModifier = Modifier.height(28.dp)
                // Because the lambda is remembered and keyed on mainViewModel, the same instance
                // is reused across recompositions; a different view model instance produces a new
                // lambda.
                val onClearErrors: () -> Unit = remember(mainViewModel) {
                    { mainViewModel.clearErrors() }
                }
                TextButton(
                    onClick = onClearErrors,
                    modifier = buttonModifier,
                    contentPadding = paddingValues
                ) {
                    Text(text = "Clear")
                }
            }

            Spacer(
                modifier = Modifier
                    .height(
                        height = 8.dp
                    )
            )
            val bodySmall = MaterialTheme.typography.bodySmall
            val onSurfaceVariant = MaterialTheme
                .colorScheme
                .onSurfaceVariant
            Text(
                text = "Some actions failed. Review details.",
                color = onSurfaceVariant,
                style = bodySmall
            )
            Spacer(
                modifier = Modifier
                    .height(
                        height = 8.dp
                    )
            )
            // Capping the height at 120dp, together with verticalScroll on the inner Column, makes
            // a long error list scroll inside the panel instead of stretching the card; a short
            // list lets the panel shrink to fit its content.
            val modifier = Modifier
                .fillMaxWidth()
                .heightIn(
                    max = 120.dp
                )
            // Black at 20% alpha darkens the errorContainer behind it, which sets the message
            // panel apart from the rest of the card.
            val color = Color.Black.copy(
                alpha = 0.2f
            )
            Surface(
                modifier = modifier,
                shape = RoundedCornerShape(8.dp),
                color = color
            ) {
                // Scrollable list of the collected error messages
                Column(
                    modifier = Modifier
                        .padding(8.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Each string becomes its own Text, in list order, and duplicates are shown
                    // once per copy. An empty list leaves an empty panel that is only as tall as
                    // its 8dp padding on each side.
                    appErrors.value.forEach { error ->
                        Text(
                            text = error,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            }
        }
    }
}
