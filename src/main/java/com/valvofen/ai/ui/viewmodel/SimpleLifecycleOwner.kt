package com.valvofen.ai.ui.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Lifecycle owner that starts in STARTED; [destroy] moves it to DESTROYED.
 */
class SimpleLifecycleOwner : LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    init {
        // Observers added later are brought up to STARTED on registration.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    fun destroy() {
        // Observers receive the downward events, ending with ON_DESTROY.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
