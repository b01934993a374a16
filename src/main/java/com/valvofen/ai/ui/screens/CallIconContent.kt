/*
 * Draws an 18 dp filled call icon for one help resource, labelled for accessibility with that
 * resource's name.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valvofen.ai.data.database.HelpResource

internal class CallIconContent(private val resource: HelpResource) {
    /**
     * As an operator, invoke lets composable code call an instance directly, as in
     * CallIconContent(resource)().
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Call ${resource.name}",
            modifier = Modifier.size(18.dp)
        )
    }
}
