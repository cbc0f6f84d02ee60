/*
 * Ends the app process: doRestart launches this activity, and its onCreate calls System.exit(0).
 */
package com.mivetix.tangodriver.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MagicAppRestart extends Activity{

public static void doRestart(Activity anyActivity) {
    
    // Built from the application context but started from the given activity, so it opens in that
    // activity's task.
    Intent mStartActivity = new Intent(anyActivity.getApplicationContext(), MagicAppRestart.class);
    anyActivity.startActivity(mStartActivity);

}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    System.exit(0); //This will stop your application and close it. 
}

}
