package com.valvofen.ai.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvofen.ai.ValvofenEmergencyService
import com.valvofen.ai.ui.viewmodel.MainViewModel

// Banner shown while an SOS session is running; tapping it opens the situation guide.
class SosGuideItem(
    private val runningSituationName: State<String?>,
    private val activeSOSGuide: MutableState<SituationGuideData?>,
    private val mainViewModel: MainViewModel,
    private val context: Context,
    private val lat: State<Double>,
    private val lon: State<Double>
) {

    /**
     * Calling an instance like a function draws the banner; it reads the name, latitude and
     * longitude State values, so it redraws whenever any of them changes.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {

        // The whole full-width card is clickable, and its error-container fill with a 1dp error
        // border sets it apart from other list items.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(runningSituationName) {{
                            // The lambda is remembered per State object, not per value, so it
                            // reads the name when tapped, not when first drawn; the name may be
                            // null and is passed on unchanged. Whatever reads activeSOSGuide
                            // redraws once this assignment lands.
                            activeSOSGuide.value =
                                getSituationGuide(runningSituationName.value)

                        }}
                    ),

            shape = RoundedCornerShape(24.dp),

            color = MaterialTheme.colorScheme.errorContainer,

            border =
                BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.error
                )
        ) {

            // The row holds the status dot, the text column and the stop button in that order,
            // 12dp apart and centred vertically.
            Row(
                modifier =
                    Modifier.padding(16.dp),

                verticalAlignment =
                    Alignment.CenterVertically,

                horizontalArrangement =
                    Arrangement.spacedBy(12.dp)
            ) {

                // This 10dp circle filled with the error color has no content and serves only as a
                // status dot.
                Surface(
                    modifier =
                        Modifier.size(10.dp),

                    shape = CircleShape,

                    color =
                        MaterialTheme.colorScheme.error
                ) {}

                // Weight 1f gives this column all row width left after the dot and the button,
                // which pushes the button to the right edge.
                Column(
                    modifier =
                        Modifier.weight(1f)
                ) {

                    // A null name goes through the string template, so the text reads "SOS active:
                    // null".
                    Text(
                        text =
                            "SOS active: ${runningSituationName.value}",

                        fontSize = 12.sp,

                        fontWeight =
                            FontWeight.Bold,

                        color =
                            MaterialTheme.colorScheme.onErrorContainer
                    )

                    // Each coordinate shows five decimal places, so 48.8566 prints as 48.85660;
                    // format uses the default locale, which may print a comma as the decimal mark.
                    Text(
                        text =
                            "Lat: ${"%.5f".format(lat.value)} | Lon: ${"%.5f".format(lon.value)}",

                        fontSize = 10.sp,

                        color =
                            MaterialTheme.colorScheme
                                .onErrorContainer.copy(
                                alpha = 0.8f
                            )
                    )
                }

                // Ends the SOS session and stops the emergency service.
                IconButton(

                    onClick =
                        remember(mainViewModel, context) {{

                        // The view model session is closed first and the service stop is requested
                        // after it; the lambda is rebuilt only when mainViewModel or context
                        // changes.
                        mainViewModel.forceCloseSession()

                        ValvofenEmergencyService
                            .stopService(
                                context
                            )
                    }}
                ) {
                    // The content description lets screen readers announce the button, since it
                    // shows only an icon.
                    Icon(Icons.Default.Stop, contentDescription = "Stop SOS", tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
