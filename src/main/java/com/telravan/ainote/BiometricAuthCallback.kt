/*
 * Handles the biometric prompt's outcomes: success runs the supplied callback, while a rejected
 * attempt or an error shows a short toast and closes the activity.
 */
package com.telravan.ainote

import android.widget.Toast
import androidx.biometric.BiometricPrompt

class BiometricAuthCallback(
    private val onSuccess: () -> Unit,
    private val activity: MainActivity
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onSuccess()
    }

    /**
     * Each rejected attempt, not only a final error, closes the activity.
     */
    override fun onAuthenticationFailed() {
        Toast.makeText(activity, "验证失败", Toast.LENGTH_SHORT).show()
        activity.finish()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Toast.makeText(activity, "验证取消", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
}
