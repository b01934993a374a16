/*
 * Passes only true values to the downstream collector and drops every false emission from
 * upstream.
 */
package com.valvofen.ai.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class RunningStateFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
