package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.valvofen.ai.ui.theme.HapticHelper
import com.valvofen.ai.ui.viewmodel.MainViewModel
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun LazyItemScope.RightsIncidentGuideItem(context: Context, lightOutline: Color, expandedGuides: MutableState<Set<Int>>, lightSecondary: Color, lightPrimary: Color, lightOnSurfaceVariant: Color) {
            // Guide 3 is the "right after an incident" card
            val isExpanded = expandedGuides.value.contains(3)
            // Keyed on isExpanded because the lambda captures it; without the key a stale value
            // would make every tap repeat the same add or remove.
            val onToggle = remember(context, isExpanded) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    // Assigning a new set to the state triggers recomposition. Only id 3 changes,
                    // so other expanded guides stay as they are. Adding an id already present
                    // leaves the set unchanged.
                    expandedGuides.value = if (isExpanded) expandedGuides.value - 3 else expandedGuides.value + 3
                }
            }
            // The step numbers are part of the strings, so reordering or removing a step means
            // renumbering by hand.
            val incidentSteps = listOf(
                "1. Do NOT wash, bathe, or clean the scene/clothes — preserve vital forensic evidence.",
                "2. Save phone logs, texts, photos, emails, chat recordings.",
                "3. Note times, locations, details, vehicle license numbers, witness names.",
                "4. Seek immediate medical assistance at any govt hospital — it is free by law (§397 BNSS, old §357C CrPC).",
                "5. Tell two trusted people immediately to preserve fresh recollections."
            )
            // Collapsed shows the first two of the five steps; expanded shows all five.
            val displaySteps = if (isExpanded) incidentSteps else incidentSteps.take(2)
            // The whole card is the tap target. animateContentSize animates the height change
            // between two and five steps.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onToggle() }.animateContentSize(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, lightOutline)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the leftover width, so the arrow stays at
                        // the right edge.
                        Text(
                            text = "Right after an incident — preserve evidence",
                            color = lightPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            fontFamily = FontFamily.Serif,
                            modifier = Modifier.weight(1f)
                        )
                        Icon(
                            if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = if (isExpanded) "Collapse" else "Expand",
                            tint = lightSecondary
                        )
                    }
                    for (step in displaySteps) {
                        Text(step, color = lightOnSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                    // This label has no click handler of its own; tapping it reaches the card's
                    // toggle.
                    Text(
                        text = if (isExpanded) "See less" else "See more...",
                        color = lightSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
}

// Helper to calculate the distance in km between two coordinates
private fun calculateHaversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val R = 6371.0 // Earth's radius in km
    val latDistance = Math.toRadians(lat2 - lat1)
    val lonDistance = Math.toRadians(lon2 - lon1)
    val a = sin(latDistance / 2) * sin(latDistance / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(lonDistance / 2) * sin(lonDistance / 2)
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return R * c
}

/**
 * Navigation screen to list specific constitutional and criminal procedural safeguards
 * migrated from the Criminal Procedure Code (CrPC) to the Bharatiya Nagarik Suraksha Sanhita (BNSS).
 */
@Composable
fun RightsScreen(
    mainViewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The nearby cards (RightsScreenItem) take these states as objects; the screen reads them by delegate.
    val activeMapSimState = remember { mutableStateOf<String?>(null) }
    var activeMapSim by activeMapSimState
    
    // Location & Coordinates states
    val isPermissionGrantedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    var isPermissionGranted by isPermissionGrantedState
    val userLocationState = remember { mutableStateOf<Location?>(null) }
    var userLocation by userLocationState
    var isLocating by remember { mutableStateOf(false) }

    // Permission Launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            val fineGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            val coarseGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
            isPermissionGranted = fineGranted || coarseGranted
            if (!fineGranted && !coarseGranted) {
                Toast.makeText(context, "Location permission is required for real distances.", Toast.LENGTH_SHORT).show()
            } else {
                // Trigger success haptic check-in
                HapticHelper.vibrateCheckIn(context)
            }
        }
    )

    // Coordinate Fetching Logic
    fun fetchLocation() {
        if (!isPermissionGranted) return
        isLocating = true
        try {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient.lastLocation
                .addOnSuccessListener { loc ->
                    if (loc != null) {
                        userLocation = loc
                        isLocating = false
                    } else {
                        // Fallback to basic system location APIs
                        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        val providers = locationManager.getProviders(true)
                        var bestLocation: Location? = null
                        for (provider in providers) {
                            val l = locationManager.getLastKnownLocation(provider) ?: continue
                            if (bestLocation == null || l.accuracy < bestLocation.accuracy) {
                                bestLocation = l
                            }
                        }
                        if (bestLocation != null) {
                            userLocation = bestLocation
                        }
                        isLocating = false
                    }
                }
                .addOnFailureListener {
                    isLocating = false
                }
        } catch (e: Exception) {
            isLocating = false
        }
    }

    // Auto fetch position on start/permission grant
    LaunchedEffect(isPermissionGranted) {
        if (isPermissionGranted) {
            fetchLocation()
        }
    }

    // Theme & Color Constants
    val LightBackground = Color(0xFFF7EFE5)
    val LightPrimary = Color(0xFF3D2314)
    val LightSecondary = Color(0xFFC78473)
    val LightOnSurfaceVariant = Color(0xFF6E564E)
    val LightOutline = Color(0xFFDFD1C4)
    val HighlightGreen = Color(0xFFE8F2E8)
    val HighlightGreenText = Color(0xFF2E5B2E)

    // Local State
    var expandedFaqId by remember { mutableStateOf<String?>(null) }
    var expandedGuides by remember { mutableStateOf(emptySet<Int>()) }
    // The three guide cards (FIR, after an incident, basic rights) keep their own set: their keys
    // 1 and 4 would otherwise open the legal-aid cards that use the same numbers.
    val guideCardsExpanded = remember { mutableStateOf(emptySet<Int>()) }

    // This page hides the bottom bar, so system back and the arrow below return to the tabs.
    BackHandler { mainViewModel.closeRightsScreen() }

    // Structured Data Models
    val helplines = listOf(
        RightsHelpline("112", "All-in-one Emergency", "Police, fire, ambulance, women, child — single national number (ERSS)."),
        RightsHelpline("100", "Police Control Room", "Standard police dispatch. Nationwide control room. Routes via 112 in most areas."),
        RightsHelpline("1091", "Women Helpline", "Women in distress — direct emergency safety connection, active nationwide."),
        RightsHelpline("181", "Women Sakhi / OSC", "Sakhi One Stop Centre — nationwide helpline for shelter, medical, and legal aid."),
        RightsHelpline("7827170170", "NCW Women Support", "National Commission for Women — 24/7 nationwide helpline for domestic violence or harassment."),
        RightsHelpline("139", "Railway Security & Safety", "Integrated national railway safety & security — immediate passenger assistance on trains/stations."),
        RightsHelpline("108", "Medical Emergency", "Emergency Response Service (EMRI) — national medical and accident ambulance."),
        RightsHelpline("1033", "National Highway Helpline", "NHAI emergency helpline — 24/7 assistance for road accidents, breakdowns, or safety distress on National Highways."),
        RightsHelpline("1930", "Cyber Crime Helpline", "National Cyber Crime Helpline (I4C, MHA) — report online fraud, stalking, and harassment."),
        RightsHelpline("1098", "Child Helpline", "Childline India — 24/7 emergency support and protection for children in need."),
        RightsHelpline("14567", "Senior Citizen Support", "Elderline — national support and distress helpline for elderly citizens."),
        RightsHelpline("1363", "Tourist Safety Helpline", "Ministry of Tourism — 24/7 national safety and information helpline for travellers.")
    )

    val faqs = listOf(
        FAQItem(
            id = "cyber_crime",
            question = "How do I file a Cyber Complaint (Cyber Stalking, Grooming, Sextortion, Deepfakes)?",
            steps = listOf(
                "• Step 1: Visit the National Cyber Crime Portal (https://cybercrime.gov.in) or call the Cyber Helpline at 1930.",
                "• Step 2: If anonymity is desired, select the 'Report anonymously' under the Women/Child-related crime section.",
                "• Step 3: Gather evidence before filing. Do NOT edit, crop, or blur screenshots. Keep full-screen captures showing exact timestamps, URL addresses, and profile/caller IDs.",
                "• Step 4: Provide complete description of the platforms involved (e.g. Instagram, WhatsApp, Telegram, Facebook) and submit the report.",
                "• Step 5: Save the acknowledgement PDF for follow-ups with your local district Cyber Crime Cell."
            )
        ),
        FAQItem(
            id = "lost_property",
            question = "How to report lost property or file a Lost Report (GUM POD)?",
            steps = listOf(
                "• What is a Lost Report (GUM/LPR)?: A Lost Report is a non-cognizable complaint filed for lost items (like Mobiles, Passports, Aadhaar, PAN card, RC, or DL). It serves as legal proof of loss to apply for duplicate certificates and protects you against misuse.",
                "• Step 1: Visit the online portal or mobile app of your State Police (e.g., Delhi Police, Bangalore Police, Mumbai Police have dedicated 'Lost Report' sections).",
                "• Step 2: Enter your personal details, description of the incident, place, and date/time of loss.",
                "• Step 3: Enter identifiers such as device IMEI numbers or card numbers accurately.",
                "• Step 4: Submit the online form and immediately download the digitally signed receipt PDF. No police station visit is required!"
            )
        ),
        FAQItem(
            id = "refusal_fir",
            question = "What can I do if a Police Officer refuses to file an FIR?",
            steps = listOf(
                "• Refusing to register an FIR for a cognizable offence is a serious legal violation by police officers under §199 BNS (old §166A IPC).",
                "• Step 1: Speak directly to the Station House Officer (SHO) and mention that registration of a Zero FIR is mandatory under §173(1) BNSS.",
                "• Step 2: If they still refuse, send the complaint in writing by Registered Post to the Superintendent of Police (SP) under §173(4) BNSS. If the SP is satisfied, they will investigate or order registration.",
                "• Step 3: You can also approach the local Judicial Magistrate by filing a private complaint under §175(3) BNSS (old §156(3) CrPC) to seek orders directing the police to register the FIR."
            )
        ),
        FAQItem(
            id = "summon_rights",
            question = "What are my rights when summoned to a Police Station?",
            steps = listOf(
                "• Protection for Women and Children: Under §179 BNSS, women, children under 15, and senior citizens cannot be forced to go to a police station for questioning as witnesses. The police must record their statements at their place of residence.",
                "• Night interrogation protection: Women cannot be questioned or arrested at a police station after sunset and before sunrise, unless under extraordinary circumstances with prior permission from a Judicial Magistrate.",
                "• Presence of Counsel: You have the right to have a lawyer/legal counsel of your choice present during any questioning or police interrogation."
            )
        ),
        FAQItem(
            id = "domestic_violence",
            question = "How to report Domestic Violence and what remedies are available?",
            steps = listOf(
                "• Option 1: Dial 181 for the Sakhi One Stop Centre or 1091 for the Women Helpline. They provide immediate police dispatch, shelter, medical help, and free legal consultation.",
                "• Option 2: Register a complaint online via the NCW (National Commission for Women) portal or call their dedicated support line at 7827170170.",
                "• Option 3: You can file an application under Section 12 of the Protection of Women from Domestic Violence Act, 2005 through a Protection Officer or directly to the Magistrate.",
                "• Key Remedies: You have rights to claim Protection Orders (against violence), Residence Orders (ensuring you cannot be locked out of the shared household), and Monetary Relief/Maintenance."
            )
        ),
        FAQItem(
            id = "workplace_harassment",
            question = "What are my rights against Workplace Harassment (POSH Act)?",
            steps = listOf(
                "• POSH Mandate: Under the Prevention of Sexual Harassment (POSH) Act, every organization with 10 or more employees must constitute an Internal Complaints Committee (ICC).",
                "• Filing Complaint: You can submit a written complaint to the ICC within 3 months from the date of the incident.",
                "• Interim Reliefs: During inquiry, you can request transfer, paid leave for up to 3 months, or other relief to prevent hostile interaction.",
                "• If there is no ICC: In organizations with fewer than 10 employees, or if the complaint is against the employer, you can file your complaint with the Local Complaints Committee (LCC) formed at the district level by the government."
            )
        ),
        FAQItem(
            id = "zero_fir",
            question = "What is a Zero FIR and how can I file one?",
            steps = listOf(
                "• What is it?: A Zero FIR is an FIR registered at ANY police station in India, irrespective of whether the crime took place within their territorial jurisdiction.",
                "• No territorial excuses: Under §173(1) BNSS, the police cannot refuse to register your complaint on jurisdictional grounds. They must record it under serial number '0' and immediately forward it to the competent police station.",
                "• Emergency preservation: This enables fast preservation of crime scene evidence and medical reports while resolving jurisdictional boundaries later."
            )
        )
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LightBackground),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                IconButton(
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        mainViewModel.closeRightsScreen()
                    },
                    modifier = Modifier.testTag("rights_back_button")
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = LightPrimary)
                }
            }

            // 1. HEADER SECTION (Blood Group Passport at Top Left)
            item {
                val currentProfile by mainViewModel.portabilityProfile.collectAsState(initial = null)
                val bloodGroup = currentProfile?.getDecryptedBloodGroup()?.takeIf { it.isNotBlank() }

                if (!bloodGroup.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = LightPrimary.copy(alpha = 0.08f),
                        border = BorderStroke(1.dp, LightPrimary.copy(alpha = 0.15f)),
                        modifier = Modifier
                            .clickable {
                                try {
                                    val intent = Intent(context, com.valvofen.ai.ui.MedicalPassportActivity::class.java)
                                    context.startActivity(intent)
                                    HapticHelper.vibrateCheckIn(context)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Failed to open card: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text("🩸", fontSize = 14.sp)
                            Text(
                                text = "$bloodGroup (Tap for Offline Medical Passport)",
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                color = LightPrimary
                            )
                        }
                    }
                }
            }

            // NATIONAL RESOURCES HEADER
            item {
                Text(
                    text = "NATIONAL RESOURCES",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = LightSecondary,
                    letterSpacing = 1.5.sp
                )
            }

            item {
                Text(
                    text = "Valvofen Rights & Safety Hub",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    color = LightPrimary
                )
            }

            item {
                Text(
                    text = "Categorized National Helplines & Real-time Dialers",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = LightPrimary
                )
            }

            // HELPLINE CARDS IN COMPACT 2-COLUMN GRID
            items(helplines.chunked(2)) { twoHelplines ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    for (helpline in twoHelplines) {
                        val displayNumber = helpline.number
                        val displayName = helpline.title
                        val displayDesc = helpline.description

                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, LightOutline.copy(alpha = 0.45f)),
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    HapticHelper.vibrateCovertExit(context)
                                    try {
                                        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$displayNumber"))
                                        context.startActivity(callIntent)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Could not open dialer: ${e.message}", Toast.LENGTH_SHORT).show()
                                    }
                                }
                        ) {
                            Column(
                                modifier = Modifier
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                                    .heightIn(min = 96.dp), // Consistent height across all grid cells (including number and name on two lines)
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = displayNumber,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = LightPrimary
                                )
                                Text(
                                    text = displayName,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 14.sp,
                                    color = Color.Black,
                                    modifier = Modifier.heightIn(min = 28.dp) // Force 28dp minimum height so names do not cause layout variance
                                )
                                Text(
                                    text = displayDesc,
                                    fontSize = 10.sp,
                                    color = LightOnSurfaceVariant,
                                    lineHeight = 12.sp,
                                    modifier = Modifier.padding(top = 2.dp)
                                )
                            }
                        }
                    }
                    // Fill empty space if list is odd length so row height stays symmetric
                    if (twoHelplines.size < 2) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            // LOCATION SERVICES BANNER
            item {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = HighlightGreen,
                    border = BorderStroke(1.dp, Color(0xFF82A379)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (!isPermissionGranted) {
                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    )
                                )
                            }
                        }
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = "Location",
                            tint = Color(0xFF2D5F32),
                            modifier = Modifier.size(24.dp)
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Location Services: Simulated Examples",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF255C2D)
                            )
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Shield,
                                    contentDescription = "Security",
                                    tint = Color(0xFF2D5F32),
                                    modifier = Modifier.size(11.dp)
                                )
                                Text(
                                    text = "These locations are calculated based on the device's geographical position and are used to perform the simulation.",
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 14.sp,
                                    color = Color(0xFF255C2D)
                                )
                            }
                        }
                    }
                }
            }

            // Near you: the location and the three nearby-help cards (they open the maps / dial dialog)
            item {
                RightsScreenItemContent(LightPrimary, LightOnSurfaceVariant, isPermissionGrantedState, userLocationState, LightSecondary, context, permissionLauncher)
            }
            item {
                RightsScreenItem(userLocationState, isPermissionGrantedState, context, permissionLauncher, LightOutline, activeMapSimState, LightPrimary, HighlightGreen, LightSecondary, HighlightGreenText, LightOnSurfaceVariant)
            }

            // --- EMERGENCY ACTIONS SECTION ---
            item {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Emergency Actions",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = LightPrimary
                )
            }

            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val services = listOf(
                        "Nearby Police Stations",
                        "Nearby Women Helpline Centres",
                        "Nearby Emergency Hospitals"
                    )
                                for (service in services) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, LightOutline),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    HapticHelper.vibrateCheckIn(context)
                                    if (isPermissionGranted) {
                                        activeMapSim = service
                                    } else {
                                        permissionLauncher.launch(
                                            arrayOf(
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                            )
                                        )
                                    }
                                }
                        ) {
                            Row(
                                modifier = Modifier.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Map,
                                    contentDescription = null,
                                    tint = LightSecondary,
                                    modifier = Modifier.size(24.dp)
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = service,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = LightPrimary
                                    )
                                    Text(
                                        text = if (isPermissionGranted) "Tap to calculate real GPS distance" else "Tap to enable location services",
                                        fontSize = 12.sp,
                                        color = LightOnSurfaceVariant
                                    )
                                }
                                Icon(
                                    imageVector = Icons.Default.ChevronRight,
                                    contentDescription = null,
                                    tint = LightOnSurfaceVariant,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }

            // --- NEARBY CALCULATION BANNER ---
            item {
                if (isPermissionGranted && userLocation != null) {
                    val loc = userLocation!!
                    // Calculate Mock Real GPS distances based on user's exact lat/long
                    val templeDist = calculateHaversineDistance(
                        loc.latitude, loc.longitude,
                        21.1438, 79.0912
                    )
                    val beachDist = calculateHaversineDistance(
                        loc.latitude, loc.longitude,
                        21.1458, 79.0882
                    )
                    val serviceDist = calculateHaversineDistance(
                        loc.latitude, loc.longitude,
                        21.1418, 79.0942
                    )
                    
                    val formattedTemple = "%.2f".format(templeDist)
                    val formattedBeach = "%.2f".format(beachDist)
                    val formattedService = "%.2f".format(serviceDist)

                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFF0F7FF),
                        border = BorderStroke(1.dp, Color(0xFFB3CDE3)),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.padding(bottom = 8.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = null,
                                    tint = Color(0xFF22456B),
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(
                                    text = "Nearby GPS Locations",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF22456B)
                                )
                            }
                            
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = "Temple",
                                    fontSize = 12.sp,
                                    color = Color(0xFF333333),
                                    modifier = Modifier.weight(1f)
                                )
                                Text(
                                    text = "1 km from current location",
                                    fontSize = 11.sp,
                                    color = LightOnSurfaceVariant,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    text = "$formattedTemple km",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF22456B)
                                )
                            }

                            Row(
                                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = "Beach",
                                    fontSize = 12.sp,
                                    color = Color(0xFF333333),
                                    modifier = Modifier.weight(1f)
                                )
                                Text(
                                    text = "2.1 km from current location",
                                    fontSize = 11.sp,
                                    color = LightOnSurfaceVariant,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    text = "$formattedBeach km",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF22456B)
                                )
                            }

                            Row(
                                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = "Service Zone",
                                    fontSize = 12.sp,
                                    color = Color(0xFF333333),
                                    modifier = Modifier.weight(1f)
                                )
                                Text(
                                    text = "517.1 km from current location",
                                    fontSize = 11.sp,
                                    color = LightOnSurfaceVariant,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    text = "$formattedService km",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF22456B)
                                )
                            }
                        }
                    }
                }
            }

            // 2. FAQ SECTION TITLE
            item {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Criminal Rights & Guides as per BNSS",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    color = LightPrimary
                )
            }

            // Highlight Banner for Free Legal Aid
            item {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = HighlightGreen,
                    border = BorderStroke(1.dp, Color(0xFF82A379)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (expandedGuides.contains(0)) {
                                expandedGuides = expandedGuides - 0
                            } else {
                                expandedGuides = expandedGuides + 0
                            }
                        }
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Diamond,
                            contentDescription = "Highlight",
                            tint = Color(0xFF2D5F32),
                            modifier = Modifier.size(12.dp)
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Free Legal Aid is your right under §12 of BNSS and §304 of BSSA.",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.Black
                            )
                            if (expandedGuides.contains(0)) {
                                Text(
                                    text = "Article 39A simply states that the State shall secure that the legal system promotes justice, on a basis of equal opportunity, and shall, in particular, provide free legal aid by suitable or through any other schemes. An individual banks on the constitutional provisions and must ensure correct representation so that they do not miss out on benefits that are accorded in the constitutional provisions.",
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                    color = Color.Black,
                                    modifier = Modifier
                                        .padding(top = 6.dp)
                                        .fillMaxWidth()
                                )
                            } else {
                                Text(
                                    text = "CLICK TO UNDERSTAND",
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = HighlightGreenText
                                )
                            }
                        }
                    }
                }
            }

            // Card 1: Free Legal Aid
            item {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "HOW CAN AN INDIVIDUAL BENEFIT FROM FREE LEGAL AID?",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Serif,
                            color = Color.Black,
                            letterSpacing = 0.1.sp
                        )
                        Text(
                            text = "Can a file an application on your own, have an oral application recorded, make an application through the string of authorities available (under section 330 of BNS, 2023), or a Legal Aid Lawyer, State Legal Service Authority, District Legal Services Authority, etc. can make an application on your behalf. You can meet them at frequent interval to drive in action.",
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            color = Color.Black,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // Card 2: Non-return of Exhibits
            item {
                val isExpanded = expandedGuides.contains(1)
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isExpanded) HighlightGreen else Color.White,
                    border = BorderStroke(1.dp, if (isExpanded) Color(0xFF82A379) else LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (expandedGuides.contains(1)) {
                                expandedGuides = expandedGuides - 1
                            } else {
                                expandedGuides = expandedGuides + 1
                            }
                        }
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "Why are exhibits kept in CRPC Section 25 even in minor offences?",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Serif,
                            color = Color.Black
                        )
                        Text(
                            text = if (isExpanded) {
                                "\"The National Police Commission was of the view that since the bank for any resident of locality is often the police station and so also the first contact point for emergency calls, the police cannot be restricted very much over the preparation of the maintenance of record. Important records such as FIR book, station diary Arms and ammunition are those records in Section 25. to register only those details which the police officer feels necessary. The various rules framed by the respective state governments are of help to the police officers in this part. Action can be initiated on the lack of record if same is brought to the notice of higher authorities regarding the not sending the information by the researcher by communications through newspaper.\""
                            } else {
                                "CLICK TO SEE MORE"
                            },
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Medium,
                            color = if (isExpanded) Color.Black else HighlightGreenText
                        )
                    }
                }
            }

            // Card 3: Nominal Legal Fee
            item {
                val isExpanded = expandedGuides.contains(2)
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isExpanded) HighlightGreen else Color.White,
                    border = BorderStroke(1.dp, if (isExpanded) Color(0xFF82A379) else LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (expandedGuides.contains(2)) {
                                expandedGuides = expandedGuides - 2
                            } else {
                                expandedGuides = expandedGuides + 2
                            }
                        }
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "Government appoints a lawyer to represent you if you have nominal or no legal fee",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Serif,
                            color = Color.Black
                        )
                        Text(
                            text = if (isExpanded) {
                                "Legal aid can be available to you in the form of advice, which may involve information on legal procedures- how to write a letter conveying your complaint, the places to which you can address it and the process to be expected from such a communication. It could also involve assistance in the form of active intervention including the pursuance of your case. However, study the norms prior to receiving a lawyer's name, if the order for a lawyer confers the power on a lawyer different from the expected. Thus, if the indemnity clause is not in line, a lawyer must must refuse to proceed with a case."
                            } else {
                                "CLICK TO SEE MORE"
                            },
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (isExpanded) Color.Black else HighlightGreenText
                        )
                    }
                }
            }

            // Card 4: Statement under Section 21 BSA
            item {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "Your evidence statement can be used even when you are unknown u/s 21 of BSA.",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Serif,
                            color = Color.Black
                        )
                        Text(
                            text = "The statement is also relevant when the penalty that can be imposed comes to no greater than Rs.10,000 and the statements are later on given to police or the court. Hence, if you are questioned and minutes are being recorded, you must ensure that the word for word transposition of what you said is made in an accurate manner. Further, the same statement, if already recorded, may be put on record as it can be of great use in a bid to prove innocence.",
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color.Black
                        )
                    }
                }
            }

            // Card 5: Initial Tests & Easy Escape
            item {
                val isExpanded = expandedGuides.contains(4)
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isExpanded) HighlightGreen else Color.White,
                    border = BorderStroke(1.dp, if (isExpanded) Color(0xFF82A379) else LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (expandedGuides.contains(4)) {
                                expandedGuides = expandedGuides - 4
                            } else {
                                expandedGuides = expandedGuides + 4
                            }
                        }
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "Initial tests can destroy the case as well as give an easy escape.",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Serif,
                            color = Color.Black
                        )
                        Text(
                            text = if (isExpanded) {
                                "In all country that anyone of the forensic tests will indicast the guilt of the victim and can truly vouch on the part of police that the testimonies given by the same were extorted. A short testimony is accordingly always less. Moreover, a fact which is tested on premises other than ones which you first went forward with the said case, the said writ of certiorari will literally get killed keeping in mind the connected dance of judgment that is being held by Magistrate, of a similar day and age. Therefore, get the acceptance testimonies from the surgeon for later assessment to oral testimony at the inquiry level and very common criminal law."
                            } else {
                                "CLICK TO SEE MORE"
                            },
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (isExpanded) Color.Black else HighlightGreenText
                        )
                    }
                }
            }

            // Card 6: D.K. Basu Guidelines
            item {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "In D.K. Basu v. State of West Bengal the Supreme Curt of India laid down certain guidelines that have to be followed by Police Force.",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Serif,
                            color = Color.Black
                        )
                        Text(
                            text = "Police force while arresting or detaining a person must carry the identifications, of them containing the name of the officer and their designation. Arrest memo is required to be created and provided to the detainee, drawn as per general guidelines and understood without any difficulty. It requires signature either from a witness feelings from other family members, date and time of the same counter signed by the same. Timely info about who has been detained where he is has to be provided to the next of kin etc. Legal counsel of choice is to be permitted to represent the defendant.",
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color.Black
                        )
                    }
                }
            }

            // Step-by-step guides
            item {
                RightsFirGuideItem(context, LightOutline, guideCardsExpanded, HighlightGreen, LightSecondary, LightPrimary, LightOnSurfaceVariant, HighlightGreenText)
            }
            item {
                RightsIncidentGuideItem(context, LightOutline, guideCardsExpanded, LightSecondary, LightPrimary, LightOnSurfaceVariant)
            }
            item {
                RightsGuideItem(context, LightOutline, guideCardsExpanded, LightSecondary, LightPrimary, LightOnSurfaceVariant)
            }

            // STANDARD RIGHTS FAQS
            items(faqs) { faq ->
                val isExpanded = expandedFaqId == faq.id

                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, LightOutline.copy(alpha = 0.45f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            HapticHelper.vibrateCheckIn(context)
                            expandedFaqId = if (isExpanded) null else faq.id
                        }
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = faq.question,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = LightPrimary,
                                modifier = Modifier.weight(1f)
                            )
                            Icon(
                                imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                contentDescription = null,
                                tint = LightOnSurfaceVariant,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        
                        if (isExpanded) {
                            Column(
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                faq.steps.forEach { step ->
                                    Text(
                                        text = step,
                                        fontSize = 13.sp,
                                        lineHeight = 18.sp,
                                        color = LightPrimary.copy(alpha = 0.95f),
                                        fontWeight = if (step.startsWith("•")) FontWeight.SemiBold else FontWeight.Normal
                                    )
                                }
                                
                                val quoteBg = if (faq.id.contains("refusal")) Color(0xFFFFF9E6) else Color(0xFFF9F7F2)
                                val quoteLeftBorder = if (faq.id.contains("refusal")) Color(0xFFB7791F) else LightSecondary
                                val quoteTitleColor = if (faq.id.contains("refusal")) Color(0xFF744210) else LightSecondary
                                val quoteTitleText = when {
                                    faq.id.contains("refusal") -> "Safeguards under BNSS §173-175:"
                                    faq.id.contains("summon") -> "Safeguards under BNSS §179:"
                                    faq.id.contains("zero") -> "Safeguards under BNSS §173(1):"
                                    faq.id.contains("cyber") -> "Safeguards under IT Act §66E & §67:"
                                    faq.id.contains("domestic") -> "Safeguards under §12 PWDVA, 2005:"
                                    faq.id.contains("workplace") -> "Safeguards under §9 POSH Act, 2013:"
                                    faq.id.contains("lost") -> "Legal Guidance on Filing Lost Reports:"
                                    else -> "Legal Guidance:"
                                }
                                val quoteTextStr = when {
                                    faq.id.contains("refusal") -> "If a police station refuses to file an FIR or delays registration, you can apply directly to the Superintendent of Police or approach a Judicial Magistrate under \"inherent powers\" to compel registration."
                                    faq.id.contains("summon") -> "Dedicated procedural shield for civilian witnesses and juveniles. Women and senior citizens cannot be summoned to police stations; their statements must be recorded at their residence or a neutral location."
                                    faq.id.contains("zero") -> "No citizen can be turned away. This legal doctrine forces immediate FIR registration in emergencies, regardless of geographic jurisdiction."
                                    faq.id.contains("cyber") -> "Posting or transmitting intimate body parts or sexual acts without consent is a severe criminal offence. Prolonged stalking is cognizable (bailable). Fake profiles/morphed pictures can result in up to 5 years of jail and ₹10 Lakh fine."
                                    faq.id.contains("domestic") -> "Registered through Magistrate or Protection Officers. Magistrate must grant interim order within 3 days of receiving application. You are entitled to live in the household without threat."
                                    faq.id.contains("workplace") -> "Employees across private companies, government offices, voluntary institutions, hospitals, and multi-level marketing setups are covered. Police intervention is not required for POSH redressal."
                                    faq.id.contains("lost") -> "Deliberately concealing the loss of government-issued certificates or filing a false First Information Report (FIR) for family disputes is a criminal offence under \u00a7217 BNS (old IPC). Filing a club membership complaint as a police complaint is a \u00a7173(1) BNSS offence."
                                    else -> "\"Please consult your local State Police portal to visit the online Lost Report form. Citizens can upload scanned copies of card details/certificates, and instantly download digitally signed receipts.\""
                                }

                                // Legal Guidance Tip Quote Box
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = quoteBg,
                                    border = BorderStroke(1.dp, LightOutline),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp)
                                ) {
                                    Row {
                                        Box(
                                            modifier = Modifier
                                                .width(4.dp)
                                                .height(75.dp)
                                                .background(quoteLeftBorder)
                                        )
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Text(
                                                text = quoteTitleText,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.ExtraBold,
                                                color = quoteTitleColor
                                            )
                                            Text(
                                                text = quoteTextStr,
                                                fontSize = 12.sp,
                                                fontStyle = FontStyle.Italic,
                                                lineHeight = 16.sp,
                                                color = Color(0xFF3A4536),
                                                modifier = Modifier.padding(top = 2.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            RightsTrustedPortalsItem(LightPrimary)
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = BorderStroke(1.dp, LightOutline)
                ) {
                    with(RightsLinksContent(context, LightOutline, LightOnSurfaceVariant, LightSecondary, LightPrimary)) { Content() }
                }
            }

            item {
                // Spacer for bottom padding
                Spacer(modifier = Modifier.height(16.dp))
            }
        }

        // --- REAL INTERACTIVE MAPS DIALOG ---
        if (activeMapSim != null) {
            val serviceName = activeMapSim!!
            AlertDialog(
                onDismissRequest = {
                    activeMapSim = null
                },
                icon = {
                    Icon(
                        imageVector = Icons.Default.Map,
                        contentDescription = null,
                        tint = LightSecondary,
                        modifier = Modifier.size(40.dp)
                    )
                },
                title = {
                    Text(
                        text = serviceName,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = LightPrimary
                    )
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        val tollFreeNum = when {
                            serviceName.contains("Women", ignoreCase = true) -> "181"
                            serviceName.contains("Hospital", ignoreCase = true) -> "108"
                            else -> "112"
                        }
                        val tollFreeName = when {
                            serviceName.contains("Women", ignoreCase = true) -> "Sakhi Women Helpline"
                            serviceName.contains("Hospital", ignoreCase = true) -> "Ambulance Emergency"
                            else -> "Police Emergency"
                        }
                        
                        Text(
                            text = when {
                                serviceName.contains("Women", ignoreCase = true) -> "Locating official Sakhi One Stop Centres, Women Police Stations, and Government Protection Units near your live GPS coordinates."
                                serviceName.contains("Hospital", ignoreCase = true) -> "Locating nearest emergency hospitals and casualty care centres."
                                else -> "Locating nearest police stations and emergency control rooms."
                            },
                            fontSize = 13.sp,
                            color = LightOnSurfaceVariant,
                            lineHeight = 18.sp
                        )
                        
                        Card(
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3CD)),
                            border = BorderStroke(1.dp, Color(0xFFFFEEBA))
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Call,
                                    contentDescription = null,
                                    tint = LightSecondary,
                                    modifier = Modifier.size(20.dp)
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = tollFreeName,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF4E3E10)
                                    )
                                    Text(
                                        text = "Direct Toll-Free Number: $tollFreeNum",
                                        fontSize = 12.sp,
                                        color = Color(0xFF7A6833)
                                    )
                                }
                            }
                        }
                        
                        OutlinedButton(
                            onClick = {
                                try {
                                    val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tollFreeNum"))
                                    context.startActivity(callIntent)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Could not open dialer", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, LightPrimary)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Call,
                                    contentDescription = null,
                                    tint = LightPrimary,
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(text = "Dial $tollFreeNum ($tollFreeName)", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            }
                        }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            HapticHelper.vibrateCovertExit(context)
                            
                            // Create the highly-specific target search query for crisis services
                            val query = when {
                                serviceName.contains("Women", ignoreCase = true) -> "Sakhi One Stop Centre OR Women Police Station OR Women Helpline Centre"
                                serviceName.contains("Hospital", ignoreCase = true) -> "Emergency Hospital OR Government Hospital"
                                else -> "Police Station"
                            }
                            
                            // Construct standard GPS URI
                            val uri = if (userLocation != null) {
                                Uri.parse("geo:${userLocation!!.latitude},${userLocation!!.longitude}?q=${Uri.encode(query)}")
                            } else {
                                Uri.parse("geo:0,0?q=${Uri.encode(query)}")
                            }
                            val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                            mapIntent.setPackage("com.google.android.apps.maps")
                            try {
                                context.startActivity(mapIntent)
                            } catch (e: Exception) {
                                try {
                                    val webMapUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(query)}")
                                    context.startActivity(Intent(Intent.ACTION_VIEW, webMapUri))
                                } catch (ex: Exception) {
                                    Toast.makeText(context, "Could not open maps: ${ex.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                            activeMapSim = null
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = LightPrimary),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Open in Google Maps", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            HapticHelper.vibrateCheckIn(context)
                            activeMapSim = null
                        }
                    ) {
                        Text("Dismiss", color = LightOnSurfaceVariant, fontSize = 13.sp)
                    }
                }
            )
        }
    }
}
