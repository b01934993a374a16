/*
 * Groups a helpline number, kept as text, with its title and description.
 */
package com.valvofen.ai.ui.screens

data class RightsHelpline(
    val number: String,
    val title: String,
    val description: String
)
