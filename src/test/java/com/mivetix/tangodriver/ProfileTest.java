/*
 * Exercises the driver's profile screen, reached from the rides list menu. It checks the driver's
 * details, the email edit saved on the server, the snooze and saved-password files, and a photo
 * upload from the gallery or the camera. Every test calls openProfile, which logs in, keeps the
 * rides list in list and opens the profile. The camera test first registers a camera activity and
 * the MediaScanner provider, so its capture request can resolve.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.ProfileActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.EncryptionHelper;
import com.mivetix.tangodriver.helper.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ProfileTest extends DriverAppTest {

	/**
	 * Set by openProfile and read by the gallery test, so it can find the drawer's driver image in
	 * the list that lies behind the profile.
	 */
	private RidesListActivity list;

	private ProfileActivity openProfile() {
		list = logIn();
		list.findViewById(R.id.menu_link_profiles).performClick();
		return waitFor(ProfileActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsTheDriverAndChangesTheEmailOnTheServer() {
		ProfileActivity profile = openProfile();
		assertEquals("Sam", text(profile, R.id.text_first_name));
		assertEquals("Rivera", text(profile, R.id.text_last_name));
		assertEquals(EMAIL, text(profile, R.id.text_profile_email));
		assertEquals("Car Number: T-42", text(profile, R.id.textCarNumber));
		// colour and year lead it once a position report has been answered
		assertTrue(text(profile, R.id.text_car_info).endsWith("Lincoln Town Car\nLicense plate: T642123C "));

		Button update = (Button) profile.findViewById(R.id.profile_update_button);
		EditText email = (EditText) profile.findViewById(R.id.profile_email_ET);
		// The first click on update turns the email into an editable field, and later clicks
		// submit it.
		update.performClick();
		assertTrue(email.isShown());
		email.setText("sam.rivera@example");
		update.performClick();
		// This address is refused on the device with a toast, and the server's config Email keeps
		// its old value.
		host.run(500);
		assertEquals("Email invalid", ShadowToast.getTextOfLatestToast());
		assertEquals(EMAIL, server.driver(EMAIL).optJSONObject("config").optString("Email"));

		email.setText("sam.rivera@example.com");
		update.performClick();
		// A valid address reaches the server asynchronously. After the success toast, the
		// read-only text shows the new address again.
		assertTrue(host.runUntil(() -> "Update successful".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("sam.rivera@example.com", server.driver(EMAIL).optJSONObject("config").optString("Email"));
		assertEquals("sam.rivera@example.com", text(profile, R.id.text_profile_email));
		assertTrue(profile.findViewById(R.id.text_profile_email).isShown());
	}

	@Test
	public void snoozeAndSavePasswordWriteTheirFiles() throws Exception {
		ProfileActivity profile = openProfile();
		Button snooze = (Button) profile.findViewById(R.id.profile_snooze_button);
		snooze.performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(2); // 4 hours
		long deadline = Long.parseLong(Utils.returnInternalStorageInfo(profile, "snooze"));
		// The snooze file holds an epoch deadline in milliseconds. 4 × 3600000 ms is four hours,
		// and the check allows a minute between the click and the check.
		assertEquals(System.currentTimeMillis() + 4 * 3600000L, deadline, 60000);
		assertTrue(Utils.isSnoozeActive());
		assertEquals("Cancel Snooze", snooze.getText().toString());
		snooze.performClick();
		assertFalse(Utils.checkForFile(profile, "snooze"));
		assertEquals("Snooze Notifications", snooze.getText().toString());

		CheckBox savePassword = (CheckBox) profile.findViewById(R.id.preference_save_password_check);
		// Checking the box writes a JSON file holding the flag and the password encoded with
		// EncryptionHelper, which decode turns back into the original.
		savePassword.performClick();
		JSONObject saved = new JSONObject(Utils.returnInternalStorageInfo(profile, "savepassword"));
		assertTrue(saved.getBoolean("savePassword"));
		assertNotEquals(PASSWORD, saved.getString("password")); // not in plain text
		assertEquals(PASSWORD, EncryptionHelper.decode(saved.getString("password")));
		// Unchecking keeps the file but sets the flag to false and replaces the password with the
		// literal nopassword.
		savePassword.performClick();
		saved = new JSONObject(Utils.returnInternalStorageInfo(profile, "savepassword"));
		assertFalse(saved.getBoolean("savePassword"));
		assertEquals("nopassword", saved.getString("password"));
	}

	@Test
	public void galleryPhotoIsScaledUploadedAndShownInTheDrawer() throws Exception {
		ProfileActivity profile = openProfile();
		byte[] before = server.driverImage(EMAIL);
		profile.findViewById(R.id.profile_update_button).performClick();
		profile.findViewById(R.id.buttonGallery).performClick();
		// The gallery button starts a chooser for the picture, and the result is then delivered by
		// hand with the file's URI as its data.
		ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());

		// the gallery hands back a 40 x 20 picture
		File photo = new File(profile.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The upload is detected when the server's stored image differs from the one read before.
		// The sent picture is 400 × 200, ten times the 40 × 20 source with the same 2:1 shape.
		assertTrue(host.runUntil(() -> !Arrays.equals(before, server.driverImage(EMAIL)), 10000));
		byte[] uploaded = server.driverImage(EMAIL);
		Bitmap sent = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		assertEquals(400, sent.getWidth());
		assertEquals(200, sent.getHeight());

		// the profile and the drawer show the new picture (wide, where the old one was square)
		ImageView drawer = (ImageView) list.findViewById(R.id.imageDriver);
		assertTrue(host.runUntil(() -> isWide((ImageView) profile.findViewById(R.id.imageDriver)) && isWide(drawer), 10000));
	}

	@Test
	public void cameraPhotoIsUploadedAfterTheScreenWasRecreated() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "CameraActivity";
		// Makes ACTION_IMAGE_CAPTURE resolve to an activity in the package manager, and installs
		// MediaScanner under the media store authority for the app's calls to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ProfileActivity profile = openProfile();
		byte[] before = server.driverImage(EMAIL);
		profile.findViewById(R.id.profile_update_button).performClick();
		profile.findViewById(R.id.buttonCamera).performClick();
		ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());

		// the camera writes its 40 x 20 photo where it was asked to; meanwhile the device rotates
		File photo = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The activity is recreated before the result arrives, and the result goes to the new
		// instance with no data. The upload can therefore only happen if the photo's output path
		// survives the recreation.
		host.recreate(profile);
		shadowOf(host.current()).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(host.runUntil(() -> !Arrays.equals(before, server.driverImage(EMAIL)), 10000));
		byte[] uploaded = server.driverImage(EMAIL);
		assertEquals(400, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
	}

	/** The device's media store, as far as a camera request needs it: it scans the photo's file and answers its URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations have nothing to serve: queries return no cursor, and changes
		 * affect zero rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static boolean isWide(ImageView view) {
		// Assumes the view holds a BitmapDrawable. The new photo, scaled from 40 × 20 to 400 ×
		// 200, is exactly twice as wide as it is high.
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getWidth() == 2 * bitmap.getHeight();
	}
}
