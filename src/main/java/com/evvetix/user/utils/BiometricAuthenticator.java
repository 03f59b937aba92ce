package com.evvetix.user.utils;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.Executor;

public final class BiometricAuthenticator {
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;

    /**
     * Checks whether the device can authenticate using biometrics and reports the result.
     *
     * @param context
     *          Application context.
     * @param onResult
     *          Availability result callback; not called for unknown status codes.
     */
    public final void canAuthenticate(Context context, Function1<? super AvailabilityResult, Unit> onResult) {
        AvailabilityResult result;

        final int biometricStatus = BiometricManager.from(context).canAuthenticate();
        // Only statuses 0, 1, 11 and 12 produce a result. Any other code returns early and
        // onResult is never invoked, so a caller must not block waiting for it.
        if (biometricStatus != BiometricManager.BIOMETRIC_SUCCESS) {
            switch (biometricStatus) {
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    result = new AvailabilityResult.NotEnrolled("The user hasn't associated any biometric credentials with their account.");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    result = new AvailabilityResult.Unavailable("Biometric features are currently unavailable.");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    result = new AvailabilityResult.NoHardware("No biometric features available on this device.");
                    break;
                default:
                    return;
            }
        } else {
            result = new AvailabilityResult.Available("App can authenticate using biometrics.");
        }

        // Reached only when result was assigned, because the default branch leaves before this
        // point.
        onResult.invoke(result);
    }

    /**
     * Shows a biometric authentication prompt.
     *
     * @param activity
     *          Host activity.
     * @param onResult
     *          Authentication result callback.
     */
    public final void authenticate(FragmentActivity activity, Function1<? super AuthResult, Unit> onResult) {
        // Every call builds a new executor, callback and prompt, replacing the ones held in these
        // fields.
        executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {

            // Each override calls super first and then wraps the outcome in the matching
            // AuthResult for onResult. The cancel button and a cancel by the user arrive as errors.
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                onResult.invoke(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                        ? AuthResult.Cancelled.instance : new AuthResult.Error(errorCode, errString));
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                onResult.invoke(new AuthResult.Success(result));
            }

            // A biometric that was not recognised: the prompt stays open for another try and
            // ends later in one of the two results above.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my Nexaro")
                .setSubtitle("You need to log in using your biometric credential")
                .setNegativeButtonText("Cancel")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }
}
