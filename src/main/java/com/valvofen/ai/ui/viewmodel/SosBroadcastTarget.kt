/*
 * Lists who an SOS broadcast reaches: contacts, community, or both.
 */
package com.valvofen.ai.ui.viewmodel

enum class SosBroadcastTarget {
    CONTACTS_ONLY,
    COMMUNITY_ONLY,
    BOTH
}
