/*
 * Login failure that carries either an error code from the constants 0–8, or free text with -1 as
 * its code. getMessage returns the constant's name for a coded error and the stored text
 * otherwise. getErrorMessage turns some codes into user-facing sentences and falls back to
 * getMessage for the rest.
 */
package com.mivetix.tangodriver.services.login;

public class LoginException extends Exception {
  public static final int AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED = 0;
  public static final int CONNECTION_PROBLEM = 1;
  public static final int REDIRECT_URL_NOT_FOUND = 2;
  public static final int INVALID_REDIRECT_URL = 3;
  public static final int INVALID_EMAIL_OR_PASSWORD = 4;
  public static final int INVALID_REQUEST = 5;
  public static final int UNHANDLED_EXCEPTION = 6;
  public static final int CONNECT_TIMEOUT = 7;
  public static final int SERVER_NOT_AVAILABLE = 8;
  /**
   * Indexed by error code, so its order must match the constants above. A code outside 0–8 given
   * to the int constructor makes getMessage throw ArrayIndexOutOfBoundsException.
   */
  private static final String[] MESSAGES = {
          "AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED",
          "CONNECTION_PROBLEM",
          "REDIRECT_URL_NOT_FOUND",
          "INVALID_REDIRECT_URL",
          "INVALID_EMAIL_OR_PASSWORD",
          "INVALID_REQUEST",
          "UNHANDLED_EXCEPTION",
          "CONNECT_TIMEOUT",
          "SERVER_NOT_AVAILABLE",
  };
  private int mErrorCode;
  private String mMessage;

  public LoginException(int errorCode) {
    mErrorCode = errorCode;
  }

  public LoginException(String message) {
    mErrorCode = -1;
    mMessage = message;
  }

  /**
   * Keeps only the throwable's message and does not attach it as the cause.
   */
  public LoginException(Throwable throwable) {
    mErrorCode = -1;
    mMessage = throwable.getMessage();
  }

  private static String getErrorMessage(LoginException e) {
    String result;

    switch (e.getErrorCode()) {
      case CONNECTION_PROBLEM:
        result = "No internet connection.";
        break;
      case INVALID_EMAIL_OR_PASSWORD:
        result = "Invalid email or password.";
        break;
      case AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED:
        result = "Authorization process can not be performed. Please check your internet " +
                "connection or credentials.";
        break;
      case CONNECT_TIMEOUT:
        result = "Timed out to connect to server.";
        break;
      case SERVER_NOT_AVAILABLE:
        result = "Server not available.";
        break;
      // Codes without a sentence, such as INVALID_REQUEST, fall back to getMessage and give the
      // constant's name.
      default:
        result = e.getMessage();
    }

    return result;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  @Override
  public String getMessage() {
    return mErrorCode != -1 ? MESSAGES[mErrorCode] : mMessage;
  }

  public String getErrorMessage() {
    return getErrorMessage(this);
  }
}
