/*
 * Callback with a plain success signal and a failure that carries a LoginException.
 */
package com.mivetix.tangodriver.services.login;

public interface AuthorizeCallback {
  void onSuccess();

  void onFailure(LoginException e);
}
