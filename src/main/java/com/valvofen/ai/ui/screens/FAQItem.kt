/*
 * Pairs a question and its id with an ordered list of steps.
 */
package com.valvofen.ai.ui.screens

data class FAQItem(val id: String, val question: String, val steps: List<String>)
