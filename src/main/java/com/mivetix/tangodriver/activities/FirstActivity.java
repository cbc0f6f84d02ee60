/*
 * Routes each launch, including deep links with an 'action' query parameter, to the right screen
 * and then closes itself. Global.appContext points at this activity, set in onCreate and again in
 * onResume. onResume dispatches on the action: login, logout and focus each have their own path,
 * and anything else, or no action, opens LandingActivity. The startActivity override finishes this
 * activity after every launch, so it never stays in the back stack.
 */
package com.mivetix.tangodriver.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.SessionManager;

public class FirstActivity extends ActionBarActivity {

	String TAG = "FirstActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
		Global.appContext = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent incomingIntent = getIntent();
		Global.appContext = this;
		
		if (incomingIntent != null)
		{
			Log.wtf(TAG, "incoming intent action = " + incomingIntent.getAction());
			
			Uri uri = incomingIntent.getData();
			// Stays null when the intent has no URI or no action parameter, which sends the user
			// to LandingActivity.
			String action = null;
			
			if (uri != null)
			{
				action = uri.getQueryParameter("action");
				
				if (action != null)
					Log.wtf(TAG, "action=" + action);
			}

			if (action != null)
			{
				String LOGIN = "login";
				String LOGOUT = "logout";
				String FOCUS = "focus";
				
				if (LOGIN.equals(action))
				{
					Log.wtf(TAG, "login action found");
					
					Intent i = new Intent(this, LandingActivity.class);
					
					Uri data = incomingIntent.getData();
					
					String email = data.getQueryParameter("email");
					String password = data.getQueryParameter("password");
					
					Bundle bundle = new Bundle();

					Log.wtf(TAG, "un = " + email);
					
					// The link's email is stored as 'username', and both values go in a Bundle
					// nested under the 'extras' key.
					bundle.putString("username", email);
					bundle.putString("password", password);

					i.putExtra("extras", bundle);

					startActivity(i);
				}
				else if (LOGOUT.equals(action))
				{
					SessionManager sessionManager = new SessionManager(this);

					if (sessionManager.isLoggedIn())
					{

						Log.wtf(TAG, "logout call received");
					    // Only a logged-in session is ended; either way this activity finishes
					    // without opening another screen.
					    RidesListActivity.hardLogout();

					}

					// nothing to show here, logged in or not
					finish();
				}
				else if (FOCUS.equals(action))
				{
					Log.wtf(TAG, "focus call received");
					
					Uri data = incomingIntent.getData();
					
					SessionManager sessionManager = new SessionManager(this);
					Intent i;
					// A logged-in driver goes to the rides list and anyone else to the landing
					// screen; both get the focus flag and the raw on_duty value, which may be
					// null.
					if (sessionManager.isLoggedIn())
						i = new Intent(this, RidesListActivity.class);
					else
						i = new Intent(this, LandingActivity.class);

					 
                    Console.wtf(TAG, "received external duty " + data.getQueryParameter("on_duty"));
                    i.putExtra("ACTION_EXTERNAL_FOCUS", true);
                    i.putExtra("TURN_DUTY", data.getQueryParameter("on_duty"));
                    // CLEAR_TOP removes any activities above an existing instance of the target
                    // instead of stacking a new one over them.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(i);
				}
				else // unknown action
				{
			        Intent i = new Intent(this, LandingActivity.class);
			        startActivity(i);  
				}
			}
			else // no action
			{
		        Intent i = new Intent(this, LandingActivity.class);
		        startActivity(i);  
			}
		}
		else // no incoming intent 
		{
	        Intent i = new Intent(this, LandingActivity.class);
	        startActivity(i);  
		}
	}
	 
	/**
	 * Every launch from here finishes this activity and replaces the default transition with a
	 * fade.
	 */
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		finish();
		overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
	}
	
}
