/*
 * Exposes the pending-sync flush under the outbox name by calling flushPendingSync directly.
 */
package com.valvofen.ai.data.repository

internal suspend fun ValvofenRepository.flushOutbox() {
    flushPendingSync()
}
