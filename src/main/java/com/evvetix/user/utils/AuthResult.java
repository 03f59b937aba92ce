package com.evvetix.user.utils;

import androidx.biometric.BiometricPrompt;

/**
 * Authentication results.
 */
public abstract class AuthResult {
  /**
   * The private constructor keeps the subclasses to the three nested here, so a caller can test
   * with instanceof and cover every outcome.
   */
  private AuthResult() {
  }

  /**
   * When an unrecoverable error has been encountered and authentication has stopped.
   */
  public static final class Error extends AuthResult {
    private CharSequence errorString;
    private int errorCode;

    /**
     * Error during authentication.
     *
     * @param errorCode
     *          Error code.
     * @param mErrorString
     *          Error message.
     */
    public Error(int errorCode, CharSequence mErrorString) {
      this.errorCode = errorCode;
      this.errorString = mErrorString;
    }

    /**
     * Returns the error string.
     */
    public CharSequence getErrorString() {
      return errorString;
    }
  }

  /**
   * User pressed cancel button.
   */
  public static final class Cancelled extends AuthResult {
    /**
     * One shared instance, so a cancel can be matched by identity with ==.
     */
    public static final Cancelled instance = new Cancelled();

    private Cancelled() {
    }
  }

  /**
   * User successfully authenticated.
   */
  public static final class Success extends AuthResult {
    private BiometricPrompt.AuthenticationResult result;

    /**
     * Authentication result callback.
     *
     * @param mResult
     *          Authentication result.
     */
    public Success(BiometricPrompt.AuthenticationResult mResult) {
      this.result = mResult;
    }
  }
}
