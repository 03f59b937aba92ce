package com.evvetix.user.utils;

import android.content.Context;

import java.util.concurrent.Executor;

public final class BiometricAuthenticator {
    private androidx.biometric.c_2 biometricPrompt;
    private androidx.biometric.c_2.d_2 promptInfo;
    private Executor executor;

    /**
     * Checks whether the device can authenticate using biometrics and reports the result.
     *
     * @param content
     *          Application context.
     * @param onResult
     *          Availability result callback; not called for unknown status codes.
     */
    public final void canAuthenticate(Context content, c.b.a.a_2<? super AvailabilityResult, c.d_2> onResult) {
        AvailabilityResult result;

        final int biometricStatus = androidx.biometric.b_2.a(content).a();
        // Only statuses 0, 1, 11 and 12 produce a result. Any other code returns early and
        // onResult is never invoked, so a caller must not block waiting for it.
        if (biometricStatus != 0 /* success */) {
            switch (biometricStatus) {
                case 11: // none enrolled
                    result = new AvailabilityResult.NotEnrolled("The user hasn't associated any biometric credentials with their account.");
                    break;
                case 1: // unavailable
                    result = new AvailabilityResult.Unavailable("Biometric features are currently unavailable.");
                    break;
                case 12: // no hardware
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
        onResult.a(result);
    }

    /**
     * Shows a biometric authentication prompt.
     *
     * @param content
     *          Host activity.
     * @param onResult
     *          Authentication result callback.
     */
    public final void authenticate(androidx.fragment.app.e_2 content, c.b.a.a_2<? super AuthResult, c.d_2> onResult) {
        // Every call builds a new executor, callback and prompt, replacing the ones held in these
        // fields.
        executor = androidx.core.content.a_2.d(content);
        biometricPrompt = new androidx.biometric.c_2(content, executor, new androidx.biometric.c_2.a_2() {

            // Each override calls super first and then wraps the outcome in the matching
            // AuthResult for onResult.
            @Override
            public void a(int errorCode, CharSequence errString) {
                super.a(errorCode, errString);
                onResult.a(new AuthResult.Error(errorCode, errString));
            }

            @Override
            public void a(androidx.biometric.c_2.b_2 result) {
                super.a(result);
                onResult.a(new AuthResult.Success(result));
            }

            @Override
            public void a() {
                super.a();
                onResult.a(AuthResult.Cancelled.instance);
            }
        });

        promptInfo = new androidx.biometric.c_2.d_2.a_2()
                .a("Biometric login for my Nexaro")
                .b("You need to log in using your biometric credential")
                .c("Cancel")
                .a();

        biometricPrompt.a(promptInfo);
    }
}
