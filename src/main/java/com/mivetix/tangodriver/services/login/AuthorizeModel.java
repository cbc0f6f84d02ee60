/*
 * Pulls access_token and state out of a key=value string joined by '&', such as the fragment of a
 * login redirect. fromLine is the only way to build one, and a key that is absent leaves its field
 * null.
 */
package com.mivetix.tangodriver.services.login;

public class AuthorizeModel {

  private static final char AMPERSAND = '&';
  private static final String KEY_ACCESS_TOKEN = "access_token";
  private static final String KEY_STATE = "state";
  private String mAccessToken;
  private String mState;

  private AuthorizeModel() {
  }

  public static AuthorizeModel fromLine(String line) {
    AuthorizeModel model = new AuthorizeModel();

    model.mAccessToken = getValue(line, KEY_ACCESS_TOKEN);
    model.mState = getValue(line, KEY_STATE);

    return model;
  }

  private static String getValue(String line, String key) {
    if (line.indexOf(key) == -1) {
      return null;
    }
    // Skips the key and one more character, taken to be '='. For example,
    // "access_token=abc&state=x" gives start 13, finish 16 and "abc".
    int start = line.indexOf(key) + key.length() + 1;
    int finish = line.indexOf(AMPERSAND, start);

    return finish != -1 ? line.substring(start, finish) : line.substring(start);
  }

  public String getAccessToken() {
    return mAccessToken;
  }

  public String getState() {
    return mState;
  }
}
