/*
 * Wraps the live SOS location status and its controls in a full-width card with 16dp rounded
 * corners, for use as a lazy list item. The class holds the theme colours, the Android context,
 * the permission launcher and the location state holders. Its invoke draws the Card, and the
 * card's content calls ActiveSOSLocationCardBody, which forwards every value unchanged to
 * ActiveSOSLocationContent. Nothing here reads a state's value; the State and MutableState holders
 * are only passed along.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valvofen.ai.LocationStatus

/**
 * cardBg is used only as the card's container colour; every other constructor value is forwarded
 * to the body as it is.
 */
internal class ActiveSOSLocationCardContent(
    private val cardBg: Color,
    private val secondaryText: Color,
    private val context: Context,
    private val locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val successGreen: Color,
    private val accentRed: Color,
    private val primaryText: Color,
    private val locationStatus: State<LocationStatus>,
    private val isLocationPaused: State<Boolean>,
    private val locationStatusMessage: State<String>,
    private val lastFixAddress: State<String>,
    private val isLocationServicesEnabled: MutableState<Boolean>,
    private val hasLocationPermission: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBg)
                ) {
                    // This call needs the ColumnScope that Card gives its content lambda, because
                    // ActiveSOSLocationCardBody is a ColumnScope extension.
                    ActiveSOSLocationCardBody(secondaryText, context, locationLauncher, successGreen, accentRed, primaryText, locationStatus, isLocationPaused, locationStatusMessage, lastFixAddress, isLocationServicesEnabled, hasLocationPermission)
                }
            }
    }
}

/** The card's body: the live location status and its controls, from ActiveSOSLocationContent. */
@Composable
internal fun ColumnScope.ActiveSOSLocationCardBody(
    secondaryText: Color,
    context: Context,
    locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    successGreen: Color,
    accentRed: Color,
    primaryText: Color,
    locationStatus: State<LocationStatus>,
    isLocationPaused: State<Boolean>,
    locationStatusMessage: State<String>,
    lastFixAddress: State<String>,
    isLocationServicesEnabled: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
) {
    // This builds ActiveSOSLocationContent from the same twelve values and at once invokes it on
    // this column scope. The arguments are positional and several share a type (colours, two
    // State<String>, two MutableState<Boolean>), so a swap in order would still compile.
    ActiveSOSLocationContent(secondaryText, context, locationLauncher, successGreen, accentRed, primaryText, locationStatus, isLocationPaused, locationStatusMessage, lastFixAddress, isLocationServicesEnabled, hasLocationPermission)(this)
}
