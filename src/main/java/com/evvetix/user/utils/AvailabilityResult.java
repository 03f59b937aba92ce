package com.evvetix.user.utils;

/**
 * Biometric availability results.
 */
public abstract class AvailabilityResult {
  /**
   * The private constructor limits the subtypes to the four nested here.
   * BiometricAuthenticator.canAuthenticate picks one per known status code and passes a fixed
   * English message.
   */
  private AvailabilityResult() {
  }

  /**
   * App can authenticate using biometrics.
   */
  public static final class Available extends AvailabilityResult {
    /**
     * Only a message is kept, not the status code, so the subtype is the only way to tell the
     * cases apart.
     */
    private String message;

    /**
     * App can authenticate using biometrics.
     *
     * @param mMessage
     *          Result message.
     *
     */
    public Available(String mMessage) {
      this.message = mMessage;
    }
  }

  /**
   * No biometric features available on this device.
   */
  public static final class NoHardware extends AvailabilityResult {
    private String message;

    /**
     * No biometric features available on this device.
     *
     * @param mMessage
     *          Result message.
     *
     */
    public NoHardware(String mMessage) {
      this.message = mMessage;
    }
  }

  /**
   * Biometric features are currently unavailable.
   */
  public static final class Unavailable extends AvailabilityResult {
    private String message;

    /**
     * Biometric features are currently unavailable.
     *
     * @param mMessage
     *          Result message.
     *
     */
    public Unavailable(String mMessage) {
      this.message = mMessage;
    }
  }

  /**
   * The user hasn't associated any biometric credentials with their account.
   */
  public static final class NotEnrolled extends AvailabilityResult {
    private String message;

    /**
     * The user hasn't associated any biometric credentials with their account.
     *
     * @param mMessage
     *          Result message.
     */
    public NotEnrolled(String mMessage) {
      this.message = mMessage;
    }
  }
}
