/*
 * Posts the driver's login form and turns the server's answer into an AuthorizeModel or a
 * LoginException for a Callback. A successful login is a 302 whose Location fragment holds
 * access_token and a state equal to the random state sent, and that case is handled in onFailure.
 * onSuccess never yields a model. Each handler keeps a request state that is set to finished by
 * the first reported outcome, by a ten-second watchdog started in onRequestSent, or by
 * interruptRequest; after that, onFailure and the watchdog stay silent. login shows a progress
 * dialog, while loginV2 falls back to a global context, stores the model in Global and retries
 * itself after a status 0.
 */
package com.mivetix.tangodriver.services.login;

import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.RequestParams;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DeviceInfo;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.res.TransitDriverResources;
import com.mivetix.tangodriver.services.http.HttpClientProvider;
import com.mivetix.tangodriver.services.http.HttpRequestContainer;
import com.mivetix.tangodriver.services.http.InterruptResponseHandler;
import com.mivetix.tangodriver.services.http.RequestAction;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginProvider {
  private static final String TAG = "LoginProvider";

  private static final String CLIENT_ID = "client_id";
  private static final String RESPONSE_TYPE = "response_type";
  private static final String GRANT_TYPE = "grant_type";
  private static final String ACCOUNT_ID = "AccountID";
  private static final String USER_NAME = "Username";
  private static final String PASSWORD = "Password";
  private static final String STATE = "state";

  private static final String LOCATION = "Location";
  private static final String INVALID_REQUEST = "invalid_request";
  private static final String DEFAULT_RESPONSE_TYPE = "token";
  private static final String DEFAULT_GRANT_TYPE = "client_credentials";
  /**
   * Matched as a substring of a throwable's message rather than by exception type.
   */
  private static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";
  private static final char HASH = '#';
  /**
   * Milliseconds the watchdog in onRequestSent waits before reporting CONNECT_TIMEOUT for a
   * request nothing else has finished.
   */
  private static final int LOGIN_REQUEST_TIMEOUT = 10000;

  private static final int CODE_UNAUTHORIZED = 401;
  /**
   * The only status that can produce a successful login; its Location header carries the token
   * fragment.
   */
  private static final int CODE_MOVED_TEMPORARILY = 302;
  private static final int CODE_BAD_GATEWAY = 502;
  private static final int CODE_INTERNAL_SERVER_ERROR = 500;

  private LoginProvider() {
  }

  /**
   * Works from message text only: a null or empty message gives false, and any message containing
   * "UnknownHostException" gives true, whatever the throwable's own type.
   */
  private static boolean isUnknownHostException(Throwable e) {
    String message = e.getMessage();

    return message != null && message.length() > 0 && message.contains(UNKNOWN_HOST_EXCEPTION);
  }

  /**
   * Parses everything after the first '#', so "cb#access_token=abc&state=s1" gives token "abc" and
   * state "s1". Without a '#', a URL that mentions invalid_request becomes INVALID_REQUEST and any
   * other becomes INVALID_REDIRECT_URL.
   */
  private static AuthorizeModel fromRedirectURL(String redirectURL) throws LoginException {
    int index = redirectURL.indexOf(HASH);
    AuthorizeModel result;

    if (index != -1) {
      String authString = redirectURL.substring(index + 1);
      result = AuthorizeModel.fromLine(authString);
    } else if (redirectURL.contains(INVALID_REQUEST)) {
      throw new LoginException(LoginException.INVALID_REQUEST);
    } else {
      throw new LoginException(LoginException.INVALID_REDIRECT_URL);
    }

    return result;
  }

  /**
   * The progress dialog is shown before the request is queued. onFailure dismisses it on each
   * call, but onSuccess does so only in its false-flag branch.
   */
  public static RequestAction login(final Context context, final String email, final String password, final Callback callback) {

    ProgressService.showProgress(context, "Logging in...");
    return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {

      @Override
      public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper requestHandler) {
        // Made fresh for each request; the 302 handler rejects a redirect whose state differs,
        // which ties the token to this request.
        final String state = StateGenerator.generateRandomState();

        // Initialises DeviceInfo before getMeta is read further down.
        DeviceInfo.init(context);
        RequestParams params = new RequestParams();
        params.put("VersionID", "72");
        // The username sent is the typed value with "@tango" appended, so "jo" is posted as
        // "jo@tango".
        params.put(USER_NAME, email + "@tango");
        params.put(PASSWORD, password);
        // Both the client id parameter name and its value come from string resources.
        params.put(context.getResources().getString(R.string.client_id_field),
                context.getResources().getString(R.string.client_id_value));
        params.put(RESPONSE_TYPE, DEFAULT_RESPONSE_TYPE);
        params.put(GRANT_TYPE, DEFAULT_GRANT_TYPE);
        params.put(context.getResources().getString(R.string.device_id_field),
                QuickLogin.getDeviceID(context));
        params.put("Meta", DeviceInfo.getMeta());
        params.put(STATE, state);
        // Only the exact "Password=<value>" text in the rendered params is replaced with "***"
        // before logging.
        Console.wtf(TAG, "login_params=" + params.toString().replace(PASSWORD + "=" + password, PASSWORD + "=***"));


        return requestHandler.post(TransitDriverResources.API_URL + "DRIVER/login", params, new InterruptResponseHandler() {
          // Shared by the response callbacks, the watchdog and interruptRequest. Once it is
          // STATE_FINISHED, onFailure and the watchdog report nothing more.
          private int mRequestState;

          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            Console.wtf(TAG, "login on success");
            String responseText = "";
            JSONObject jso = null;
            try {
              responseText = new String(response, "UTF-8");
              Console.wtf(TAG, responseText);
              jso = new JSONObject(responseText);
              if (jso.optBoolean("success", false)) {
              } else {
                // getJSONObject throws if Result is missing. The JSONException is caught below and
                // the generic failure still fires, with no toast and no dismissal of the progress
                // dialog.
                String message = jso.getJSONObject("Result").optString("Message", "Unknown error occurred");
                FormHelper.showLongToast(context, message);
                ProgressService.dismissProgress();
                LoginException loginException = new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                // Set before calling back, so the check after the try does not report a second
                // failure.
                mRequestState = RequestAction.STATE_FINISHED;
                callback.onLoginFailure(loginException);
              }
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }

            // Reached after a true success flag or a decoding or parse error, and reports only if
            // the request is not yet finished.
            if (mRequestState != RequestAction.STATE_FINISHED) {
              mRequestState = RequestAction.STATE_FINISHED;

              LoginException exception = new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
              callback.onLoginFailure(exception);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            Console.wtf(TAG, "login on failure (not really probably) code = " + statusCode);

            if (context.getClass().getSimpleName().contains("Welcome") && statusCode != CODE_MOVED_TEMPORARILY) {
            }
            // Dismissed before the finished check, so the dialog closes even after the watchdog
            // has reported.
            ProgressService.dismissProgress();
            if (mRequestState != RequestAction.STATE_FINISHED) {
              mRequestState = RequestAction.STATE_FINISHED;

              try {
                // Status 0 means no HTTP response. After the toast, classification continues, and
                // without a matching throwable it ends in the RuntimeException branch as
                // UNHANDLED_EXCEPTION.
                if (statusCode == 0) {
                  FormHelper.showShortToast(context, "Connection Timeout");
                }
                // A 400 only adds a toast. Unless the throwable matches first, the switch's
                // default maps it to AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED.
                if (statusCode == 400) {
                  FormHelper.showShortToast(context, "Error with request");
                }
                // Checked before the throwable, so a 500 reports SERVER_NOT_AVAILABLE even when it
                // comes with a timeout throwable.
                if (statusCode == CODE_INTERNAL_SERVER_ERROR) {
                  throw new LoginException(LoginException.SERVER_NOT_AVAILABLE);
                }
                // Transport failures are classified from the throwable before the status switch,
                // with timeouts tested first.
                if (throwable instanceof ConnectTimeoutException || throwable instanceof SocketTimeoutException) {
                  throw new LoginException(LoginException.CONNECT_TIMEOUT);
                } else if (isUnknownHostException(throwable)) {
                  throw new LoginException(LoginException.CONNECTION_PROBLEM);
                } else if (throwable instanceof HttpHostConnectException) {
                  throw new LoginException(LoginException.CONNECTION_PROBLEM);
                }
                // The inner catch rethrows LoginExceptions unchanged. Any other exception, such as
                // the RuntimeException below or a failure while decoding the body, becomes
                // UNHANDLED_EXCEPTION.
                try {
                  if (statusCode > 0) {
                    switch (statusCode) {
                      case CODE_MOVED_TEMPORARILY:
                        // The first header whose name equals "Location" exactly, case included,
                        // decides the outcome.
                        for (Header header : headers) {
                          if (header.getName().equals(LOCATION)) {
                            String redirectURL = header.getValue();

                            if (redirectURL != null) {
                              // May throw INVALID_REQUEST or INVALID_REDIRECT_URL, which reach the
                              // callback as the failure.
                              AuthorizeModel authorizeModel = fromRedirectURL(redirectURL);
                              // equals is called on the sent state, so a fragment with no state,
                              // where getState is null, also fails here.
                              if (!state.equals(authorizeModel.getState())) {
                                throw new LoginException(LoginException.INVALID_REDIRECT_URL);
                              }
                              // we succeeded to login
                              callback.onLoginSuccess(authorizeModel, new String(responseBody, "UTF-8"));
                            } else {
                              throw new LoginException(LoginException.REDIRECT_URL_NOT_FOUND);
                            }

                            // Leaving here means the REDIRECT_URL_NOT_FOUND throw after the loop
                            // runs only when no Location header is present.
                            return;
                          }
                        }

                        throw new LoginException(LoginException.REDIRECT_URL_NOT_FOUND);
                      case CODE_UNAUTHORIZED:
                        throw new LoginException(LoginException.INVALID_EMAIL_OR_PASSWORD);
                      case CODE_BAD_GATEWAY:
                        throw new LoginException(LoginException.SERVER_NOT_AVAILABLE);
                      // Any other positive status, such as 403, fails as
                      // AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED.
                      default:
                        throw new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                    }
                  } else {
                    // Non-positive statuses land here only to be turned into UNHANDLED_EXCEPTION
                    // by the catch below.
                    throw new RuntimeException();
                  }
                } catch (LoginException e) {
                  throw e;
                } catch (Exception e) {
                  throw new LoginException(LoginException.UNHANDLED_EXCEPTION);
                }
              } catch (LoginException e) {
                // Every classified failure from this handler reaches the callback at this point.
                callback.onLoginFailure(e);
              }
            }
          }

          @Override
          public void onRequestSent() {
            mRequestState = RequestAction.STATE_IN_PROCESS;
            UIThreadProvider.postActionDelayed(new Runnable() {

              @Override
              public void run() {
                if (mRequestState != RequestAction.STATE_FINISHED) {
                  mRequestState = RequestAction.STATE_FINISHED;

                  LoginException loginException = new LoginException(LoginException.CONNECT_TIMEOUT);
                  callback.onLoginFailure(loginException);
                }
              }
            }, LOGIN_REQUEST_TIMEOUT);
          }

          @Override
          public void interruptRequest() {
            mRequestState = RequestAction.STATE_FINISHED;
          }

          @Override
          public boolean isFinished() {
            return mRequestState == RequestAction.STATE_FINISHED;
          }
        });
      }
    });
  }

  /**
   * Sends the same request as login but shows no progress dialog, and fromWhere only labels the
   * log line. A null context is replaced by the first non-null of Global.appContext, homeContext
   * and visibleContext.
   */
  public static RequestAction loginV2(String fromWhere, final Context contextIn, final String email, final String password, final Callback callback) {

    Console.w(TAG, "Logging in from " + fromWhere);
    Context myContext = contextIn;
    if (myContext == null) {
      myContext = Global.appContext;
    }
    if (myContext == null) {
      myContext = Global.homeContext;
    }
    if (myContext == null) {
      myContext = Global.visibleContext;
    }

    if (myContext == null) {
      // no context is available to log in with, so the app has to be relaunched
      RidesListActivity.hardLogout();
    }

    // Captured as final for the handlers; every later resource, toast and retry call uses it.
    final Context finalContext = myContext;
    return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {

      @Override
      public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper requestHandler) {
        // Each attempt, including every retry, gets its own state and checks its own redirect
        // against it.
        final String state = StateGenerator.generateRandomState();

        DeviceInfo.init(finalContext);
        RequestParams params = new RequestParams();
        params.put("VersionID", "72");
        params.put(USER_NAME, email + "@tango");
        params.put(PASSWORD, password);
        params.put(finalContext.getResources().getString(R.string.client_id_field),
                finalContext.getResources().getString(R.string.client_id_value));
        params.put(RESPONSE_TYPE, DEFAULT_RESPONSE_TYPE);
        params.put(GRANT_TYPE, DEFAULT_GRANT_TYPE);
        params.put(finalContext.getResources().getString(R.string.device_id_field),
                QuickLogin.getDeviceID(finalContext));
        params.put("Meta", DeviceInfo.getMeta());
        params.put(STATE, state);
        Console.wtf(TAG, "login_params=" + params.toString().replace(PASSWORD + "=" + password, PASSWORD + "=***"));

        return requestHandler.post(TransitDriverResources.API_URL + "DRIVER/login", params, new InterruptResponseHandler() {
          private int mRequestState;

          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            Console.wtf(TAG, "login on success (actually this is a failure)");
            String responseText = "";
            JSONObject jso = null;
            try {
              responseText = new String(response, "UTF-8");
              Console.wtf(TAG, responseText);
              jso = new JSONObject(responseText);
              if (jso.optBoolean("success", false)) {
                Console.wtf(TAG, "login fail 318");
                ProgressService.dismissProgress();
                LoginException loginException = new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                mRequestState = RequestAction.STATE_FINISHED;
                callback.onLoginFailure(loginException);
                // Checked after the callback has run, so the callback still sees the earlier
                // Global.didUserJustLogOut; the text match ignores case.
                if (responseText.toLowerCase().contains("missing required input")) {
                  Global.didUserJustLogOut = true;
                }
              } else {
                Console.wtf(TAG, "login fail 325");
                ProgressService.dismissProgress();
                LoginException loginException = new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                mRequestState = RequestAction.STATE_FINISHED;
                callback.onLoginFailure(loginException);
                if (responseText.toLowerCase().contains("missing required input")) {
                  Global.didUserJustLogOut = true;
                }
              }
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }

            // Reached with an unfinished request only when the body does not parse as a JSON
            // object, since both branches above finish it.
            if (mRequestState != RequestAction.STATE_FINISHED) {
              Console.wtf(TAG, "login fail 341");
              mRequestState = RequestAction.STATE_FINISHED;

              LoginException exception = new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
              callback.onLoginFailure(exception);
            } else {
              Console.wtf(TAG, "login fail 346");
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            Console.wtf(TAG, "login on failure (not really probably) code = " + statusCode);

            if (finalContext.getClass().getSimpleName().contains("Welcome") && statusCode != CODE_MOVED_TEMPORARILY) {
            }
            ProgressService.dismissProgress();
            if (mRequestState != RequestAction.STATE_FINISHED) {
              mRequestState = RequestAction.STATE_FINISHED;

              try {
                if (statusCode == 0) {
                  FormHelper.showShortToast(finalContext, "Connection Timeout");
                  // retry the login later unless auto login was stopped or the welcome screen is shown.
                  // The retry answers the callback, so this failure is not reported as well: a caller
                  // that retries on failure would start a second login for each one.
                  Handler h = new Handler();
                  // The no-argument Handler posts to the looper of the thread running onFailure.
                  // The stop flags are read when the retry fires, not when it is scheduled.
                  h.postDelayed(new Runnable() {
                    public void run() {
                      if (Global.forceAutoLoginStop || Global.welcomeVisible) {
                        return;
                      }
                      loginV2("LoginProvider1", finalContext, email, password, callback);
                    }
                  }, 10 * 1000);
                  // Leaves mRequestState finished, so this attempt's watchdog stays silent and a
                  // late response to it is ignored.
                  return;
                }
                if (statusCode == 400) {
                  FormHelper.showShortToast(finalContext, "Error with request");
                }
                // Unlike login, a 500 is matched only in the switch, so a 500 that comes with a
                // timeout throwable reports CONNECT_TIMEOUT here.
                if (throwable instanceof ConnectTimeoutException || throwable instanceof SocketTimeoutException) {
                  throw new LoginException(LoginException.CONNECT_TIMEOUT);
                } else if (isUnknownHostException(throwable)) {
                  throw new LoginException(LoginException.CONNECTION_PROBLEM);
                } else if (throwable instanceof HttpHostConnectException) {
                  throw new LoginException(LoginException.CONNECTION_PROBLEM);
                }
                try {
                  if (statusCode > 0) {
                    switch (statusCode) {
                      case CODE_MOVED_TEMPORARILY:
                        for (Header header : headers) {
                          if (header.getName().equals(LOCATION)) {
                            String redirectURL = header.getValue();

                            if (redirectURL != null) {
                              AuthorizeModel authorizeModel = fromRedirectURL(redirectURL);
                              if (!state.equals(authorizeModel.getState())) {
                                throw new LoginException(LoginException.INVALID_REDIRECT_URL);
                              }
                              // Global.authorizeModel and the Crashlytics user email and
                              // AccessToken value are set before the callback runs, so they are
                              // already in place inside it.
                              Global.authorizeModel = authorizeModel;
                              Crashlytics.setUserEmail(email);
                              Crashlytics.setString("AccessToken", authorizeModel.getAccessToken());
                              // we succeeded to login
                              callback.onLoginSuccess(authorizeModel, new String(responseBody, "UTF-8"));
                            } else {
                              throw new LoginException(LoginException.REDIRECT_URL_NOT_FOUND);
                            }

                            return;
                          }
                        }

                        throw new LoginException(LoginException.REDIRECT_URL_NOT_FOUND);
                      case CODE_UNAUTHORIZED:
                        throw new LoginException(LoginException.INVALID_EMAIL_OR_PASSWORD);
                      case CODE_INTERNAL_SERVER_ERROR:
                        throw new LoginException(LoginException.SERVER_NOT_AVAILABLE);
                      case CODE_BAD_GATEWAY:
                        throw new LoginException(LoginException.SERVER_NOT_AVAILABLE);
                      default:
                        throw new LoginException(LoginException.AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED);
                    }
                  } else {
                    // Only negative statuses get here, because status 0 returned earlier; they end
                    // as UNHANDLED_EXCEPTION.
                    throw new RuntimeException();
                  }
                } catch (LoginException e) {
                  throw e;
                } catch (Exception e) {
                  throw new LoginException(LoginException.UNHANDLED_EXCEPTION);
                }
              } catch (LoginException e) {
                // Reports each classified failure of this attempt to the callback.
                callback.onLoginFailure(e);
              }
            }
          }

          @Override
          public void onRequestSent() {
            mRequestState = RequestAction.STATE_IN_PROCESS;
            UIThreadProvider.postActionDelayed(new Runnable() {

              @Override
              public void run() {
                if (mRequestState != RequestAction.STATE_FINISHED) {
                  mRequestState = RequestAction.STATE_FINISHED;

                  LoginException loginException = new LoginException(LoginException.CONNECT_TIMEOUT);
                  callback.onLoginFailure(loginException);
                }
              }
            }, LOGIN_REQUEST_TIMEOUT);
          }

          @Override
          public void interruptRequest() {
            mRequestState = RequestAction.STATE_FINISHED;
          }

          @Override
          public boolean isFinished() {
            return mRequestState == RequestAction.STATE_FINISHED;
          }
        });
      }
    });
  }

  /**
   * On success, the second argument is the 302 body decoded as UTF-8; an exception during that
   * decoding turns into UNHANDLED_EXCEPTION instead.
   */
  public interface Callback {
    void onLoginSuccess(AuthorizeModel model, String response);

    void onLoginFailure(LoginException e);
  }
}
