/*
 * Wraps a Boolean flow so collectors see only its true values, collecting upstream through a new
 * filtering collector each time.
 */
package com.valvofen.ai.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunningStateFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RunningStateFilterCollector(collector))
    }
}
