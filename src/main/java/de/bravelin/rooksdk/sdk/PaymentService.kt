/*
 * Interface with one purchase method that takes a Payment and an Android Activity.
 */
package de.bravelin.rooksdk.sdk

import android.app.Activity
import de.bravelin.rooksdk.sdk.models.Payment

interface PaymentService {
    fun purchaseWithPayment(payment: Payment, activity: Activity)
}
