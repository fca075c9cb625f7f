/*
 * Packs a user ID and consent status into a Bundle under fixed keys; userId is written only when
 * non-null, while consent is always written as the string form of its consent value.
 */
package com.draratix.android

import android.os.Bundle

import com.draratix.android.sdk.consent.ConsentStatus

class DraraTixMediationExtras(
    private var userId: String? = null,
    private var consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN
) {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        userId?.let { bundle.putString(KEY_USER_ID, it) }
        bundle.putString(KEY_CONSENT_STATUS, consentStatus.consent.toString())
        return bundle
    }

    companion object {
        const val KEY_USER_ID = "userId"
        const val KEY_CONSENT_STATUS = "consentStatus"
    }
}
