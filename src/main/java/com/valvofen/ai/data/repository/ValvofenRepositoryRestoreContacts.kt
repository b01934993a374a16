/*
 * Reinserts backed-up contacts one at a time through the contact DAO, logging the total on success
 * or the error message on failure.
 */
package com.valvofen.ai.data.repository

import android.util.Log
import com.valvofen.ai.data.database.Contact

internal suspend fun ValvofenRepository.restoreContacts(restoredList: List<Contact>) {
    try {
        restoredList.forEach { contact ->
            contactDao.insertContact(contact)
        }
        Log.d("ValvofenRepository", "Successfully restored ${restoredList.size} contacts from backup.")
    } catch (e: Exception) {
        Log.e("ValvofenRepository", "Error restoring contact: ${e.message}")
    }
}
