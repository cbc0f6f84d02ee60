package com.mivetix.tangodriver.activities;

import android.os.Bundle;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.fragments.ProfileFragment;
import com.mivetix.tangodriver.helper.Global;

/**
 * Hosts ProfileFragment. The fragment starts the gallery and camera itself, so their results
 * reach it through the support FragmentActivity.
 */
public class ProfileActivity extends SherlockActivityWrapper {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.profile_fragment_container, new ProfileFragment())
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.visibleContext = this;
	}
}
