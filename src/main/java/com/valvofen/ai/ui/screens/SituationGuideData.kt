/*
 * Holds one situation's guide text, including do-now and avoid lists and helplines as string
 * pairs.
 */
package com.valvofen.ai.ui.screens

data class SituationGuideData(
    val title: String,
    val emoji: String,
    val subtitle: String,
    val doThisNow: List<String>,
    val avoid: List<String>,
    val evidenceTip: String,
    val helplines: List<Pair<String, String>>
)
