/*
 * Shows the driver's profile screen: first and last name from SessionManager, email and car
 * details from the shared driver model, a driver photo fetched from the server, and controls for
 * editing the email, snoozing notifications and toggling a saved-password preference. onCreateView
 * finds every view, attaches every listener, registers the fragment on a main-thread event bus
 * (undone in onDestroy) so a RefreshDriverImageEvent can reload the photo, and starts the first
 * image fetch. The gallery and camera buttons launch other activities whose results return to
 * onActivityResult, which decodes, rotates and scales the picture, shows it and uploads it as PNG
 * bytes. Snooze state lives in an internal file holding an expiry time in milliseconds, re-read
 * each time the view is built.
 */
package com.mivetix.tangodriver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.EncryptionHelper;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.DriverModel;
import com.mivetix.tangodriver.models.StaticDriver;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.RefreshDriverImageEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    /**
     * Pairs each car color with a number from 1 to 15 and a display name, exposed through the two
     * getters below.
     */
    public enum CarColors {
        BLUE(1, "Blue"),
        WHITE(2, "White"),
        BROWN(3, "Brown"),
        GRAY(4, "Gray"),
        RED(5, "Red"),
        MAROON(6, "Maroon"),
        GREEN(7, "Green"),
        SILVER(8, "Silver"),
        BAIGE(9, "Baige"),
        LIGHT_BLUE(10, "Light Blue"),
        PURPLE(11, "Purple"),
        TEAL(12, "Teal"),
        ORANGE(13, "Orange"),
        PINK(14, "Pink"),
        BLACK(15, "Black");

        private int colorNumber;
        private String colorName;

        private CarColors(int colorNumber, String colorName) {
            this.colorNumber = colorNumber;
            this.colorName = colorName;
        }

        public int getColorNumber() {
            return colorNumber;
        }

        public String getColorName() {
            return colorName;
        }
    }

    /**
     * Log tag passed to most Console.wtf calls; the image-fetch callbacks log under a literal tag
     * instead.
     */
    private static final String TAG = "TRANSit ProfileFragment";
    /**
     * Target size in pixels handed to scaleDown, so a picked or captured photo ends with its
     * longer side at 400 before it is shown and uploaded.
     */
    private static final int MAX_BITMAP_SIZE = 400;
    /**
     * Quality argument for compressing a gallery photo; the camera path passes 100 directly
     * instead.
     */
    private static final int BITMAP_QUALITY = 75;
    /**
     * Degrees returned by exifOrientationToDegrees for the three EXIF rotation tags it recognises.
     */
    private static final int ROTATION_90 = 90;
    private static final int ROTATION_180 = 180;
    private static final int ROTATION_270 = 270;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * gallery pick from a camera capture.
     */
    private static final int RESULT_LOAD_FROM_GALLERY = 1;
    private static final int RESULT_LOAD_FROM_CAMERA = 2;

    /**
     * The hosting activity, captured in onCreateView; the toast, network and image-loader calls
     * made from callbacks all use it.
     */
    private Context mContext;

    /**
     * Matches a local part of letters, digits, underscore, hyphen or dot, then @, then either a
     * bracketed dotted-number prefix or one or more dotted host labels, then a 2 to 4 letter or 1
     * to 3 digit ending. Email checks in the listeners go through Utils.isValidEmail.
     */
    private String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

    /**
     * textEmail shows the saved address and emailET edits it; which of the two is visible marks
     * whether the screen is in view mode or edit mode.
     */
    private TextView textFirstName, textLastName, textEmail;
    private EditText emailET;
    /**
     * Its label flips between "Update Profile" and "Save Information" to match the current mode.
     */
    private Button updateBUT;

    private Button buttonGallery;
    private Button buttonCamera;
    private Button snoozeNotificationsButton;

    /**
     * Static, so the event subscriber and every image-fetch callback write into whichever
     * ImageView the latest onCreateView assigned.
     */
    private static ImageView mDriverImage;
    /**
     * File Uri the camera is told to write to; set just before launching the camera, read back in
     * onActivityResult, and carried across recreation under the key "imageUri".
     */
    private Uri mImageUri;
    /**
     * Holds the camera and gallery buttons; visible only in edit mode.
     */
    private LinearLayout updatePhotoButtonsLL;
    /**
     * Kept in a field so the dialog's own item listener can dismiss it after a choice.
     */
    AlertDialog snoozeDialog;

    /**
     * Wraps the global bus; registered in onCreateView and unregistered in onDestroy, so
     * refreshDriverImageEvent only receives events in between.
     */
    MainThreadEventBus mainThreadEventBus;


    /**
     * Rotates and scales the bitmap so that it fits into a square of maxImageSize.
     *
     * @param realImage
     * @param maxImageSize
     * @param filter
     * @param rotation
     * @return
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter, float rotation) {
        // The smaller of the two ratios wins, so the longer side lands on maxImageSize. Example:
        // 800x600 with 400 gives min(0.5, 0.667) = 0.5, producing 400x300. Smaller images are
        // enlarged: 200x100 gives min(2, 4) = 2, producing 400x200.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());

        Matrix matrix = new Matrix();
        // The rotation is added only when nonzero; a 90 or 270 degree turn swaps the output's
        // width and height, and since the scale is uniform it does not matter that it is applied
        // after the turn.
        if (rotation != 0) matrix.postRotate(rotation);

        matrix.postScale(ratio, ratio);
        // The whole source is transformed by the matrix; filter turns on bilinear filtering, which
        // smooths the result when the bitmap is scaled.
        return Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, filter);
    }

    /**
     * Asks the PackageManager which activities answer a bare Intent with this action under
     * MATCH_DEFAULT_ONLY; true when at least one does. onCreateView uses it to decide whether the
     * camera button stays enabled.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Finds how far a picture must be turned to display upright. Content Uris are answered by the
     * MediaStore ORIENTATION column, file Uris by the EXIF orientation tag; any other scheme, an
     * empty query result or a failed EXIF read gives 0.
     */
    public static float rotationForImage(Context context, Uri uri) {
        if (uri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            // Column 0 is the only projected column, ORIENTATION, already in degrees; only the
            // first row is read.
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } else if (uri.getScheme().equals("file")) {
            try {
                // Reads EXIF from the file path; an IOException is printed and the method falls
                // through to 0.
                ExifInterface exif = new ExifInterface(uri.getPath());
                return exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Converts an EXIF orientation value into degrees of rotation.
     *
     * @param exifOrientation
     * @return
     */
    private static int exifOrientationToDegrees(int exifOrientation) {
        // Example: ORIENTATION_ROTATE_90 gives 90. ORIENTATION_NORMAL, the flip and transpose
        // values, and any unknown value all give 0, so those pictures are left unturned.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return ROTATION_90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return ROTATION_180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return ROTATION_270;
        }
        return 0;
    }

    /**
     * Otto calls this when a RefreshDriverImageEvent is posted while the fragment is registered.
     * It fetches the image address with the event's context, stores it in a fresh SessionManager
     * and loads it into mDriverImage, the same steps the initial fetch and the tap-to-flip reload
     * perform.
     */
    @Subscribe
    public void refreshDriverImageEvent(RefreshDriverImageEvent event) {
        final Context context = event.getContext();

        TransportationJSONClientUsage.getDriverImage(context, new TransportationJsonResponseHandler.TransportationCallback() {
            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);
                Console.wtf("ProfileFragment", "onSuccess " + o);

                try {
                    // Create global configuration and initialize ImageLoader with this configuration
                    ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
                    // Runs on every successful fetch, immediately before the singleton ImageLoader
                    // is used.
                    ImageLoader.getInstance().init(config.build());

                    // Memory and disc caching let a repeated display of the same address be served
                    // locally.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory()
                            .cacheOnDisc()
                            .build();
                    SessionManager sm = new SessionManager(context);
                    // The response must be a JSON object with a "Data" string, which is both saved
                    // as the driver image and used as the address to load. Non-JSON text or a
                    // missing key throws JSONException, which is printed, and the image is left
                    // unchanged.
                    sm.setDriverImage(new JSONObject(o).getString("Data"));
                    ImageLoader.getInstance().displayImage(new JSONObject(o).getString("Data"), mDriverImage, options);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //MENU

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same two-state toggle as the update button's listener in onCreateView; both copies must
        // be kept in step. In view mode it switches to edit mode; in edit mode an empty field
        // cancels, an invalid address toasts and stays in edit mode, and a valid one is sent to
        // the server.
        switch (item.getItemId()) {
            case R.id.action_updateprofile: {
                if (textEmail.getVisibility() == View.VISIBLE) {

                    textEmail.setVisibility(View.GONE);
                    emailET.setVisibility(View.VISIBLE);
                    updateBUT.setText("Save Information");
                    updatePhotoButtonsLL.setVisibility(View.VISIBLE);

                } else {
                    // An empty field counts as cancel: no request is made and the old address
                    // stays on screen.
                    if (emailET.getText().toString().length() == 0) {
                        textEmail.setVisibility(View.VISIBLE);
                        emailET.setVisibility(View.GONE);
                        updatePhotoButtonsLL.setVisibility(View.INVISIBLE);
                        updateBUT.setText("Update Profile");
                    } else {
                        if (Utils.isValidEmail(emailET.getText().toString())) {
                            // The callback has success overloads for an object and an array reply;
                            // both copy the typed address into textEmail, so the label changes
                            // only after the server answers.
                            TransportationJSONClientUsage.updateProfileEmail(mContext, emailET.getText().toString(), new TransportationJsonResponseHandler.TransportationCallback() {
                                @Override
                                public void onSuccess(JSONObject o) {
                                    super.onSuccess(o);
                                    textEmail.setText(emailET.getText().toString());
                                    FormHelper.showShortToast(mContext, "Update successful");
                                    Console.wtf(TAG, "incoming 1: " + o.toString());
                                }

                                @Override
                                public void onSuccess(JSONArray o) {
                                    super.onSuccess(o);
                                    textEmail.setText(emailET.getText().toString());
                                    FormHelper.showShortToast(mContext, "Update successful");

                                    Console.wtf(TAG, "incoming 2: " + o.toString());
                                }

                                // On failure only a toast is shown, so textEmail keeps its
                                // previous address.
                                @Override
                                public void onFailure(String e) {
                                    super.onFailure(e);
                                    FormHelper.showLongToast(mContext, "Could not update email");
                                }

                                // Returns the screen to view mode; this is the only place the
                                // remote path leaves edit mode, so any change to that path has to
                                // keep onFinish firing.
                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    textEmail.setVisibility(View.VISIBLE);
                                    emailET.setVisibility(View.GONE);
                                    updatePhotoButtonsLL.setVisibility(View.INVISIBLE);
                                    updateBUT.setText("Update Profile");
                                }
                            });
                        } else {
                            FormHelper.showShortToast(mContext, "Email invalid");
                        }
                    }
                }

                break;
            }
        }
        // The superclass result is returned for every item, including the one handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, null);
        // Captured before any listener is created, since they all reuse mContext.
        mContext = getActivity();
        // the camera's photo may come back to a new instance, after the screen was recreated
        if (savedInstanceState != null) {
            // Restores the camera Uri that onSaveInstanceState stored, so a capture result
            // delivered to this new instance can still find its file.
            mImageUri = savedInstanceState.getParcelable("imageUri");
        }

        // Register for events
        mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        // Must stay paired with the unregister call in onDestroy; the subscriber writes into
        // mDriverImage.
        mainThreadEventBus.register(this);
        Console.wtf(TAG, "Registering Bus 7");

        // Declared final so the checkbox listener and image callbacks below can capture it.
        final SessionManager sessionManager = new SessionManager(mContext);


        // Only the presence of the file is logged.
        if (Utils.checkForFile(getActivity(), "savepassword")) {
            // The file holds the saved password, so only its presence is logged
            Console.wtf(TAG, "165 savepassword file found");
        }

        // The shared driver model supplies the email shown here and every car detail below.
        DriverModel mDriver = StaticDriver.getDriver();
        if (!mDriver.equals(null)) {
            Console.wtf(TAG, "driver = " + mDriver.toString());

        }

        snoozeNotificationsButton = (Button) view.findViewById(R.id.profile_snooze_button);

        mDriverImage = (ImageView) view.findViewById(R.id.imageDriver);
        buttonCamera = (Button) view.findViewById(R.id.buttonCamera);
        buttonGallery = (Button) view.findViewById(R.id.buttonGallery);

        updatePhotoButtonsLL = (LinearLayout) view.findViewById(R.id.fragment_profile_update_photo_buttons_LL);

        textFirstName = (TextView) view.findViewById(R.id.text_first_name);
        textLastName = (TextView) view.findViewById(R.id.text_last_name);
        textEmail = (TextView) view.findViewById(R.id.text_profile_email);
        emailET = (EditText) view.findViewById(R.id.profile_email_ET);
        updateBUT = (Button) view.findViewById(R.id.profile_update_button);

        // Names come from the session store, not from the driver model.
        textFirstName.setText(sessionManager.getFirstName());
        textLastName.setText(sessionManager.getLastName());
        if (!mDriver.equals(null)) {
            String email = mDriver.getmDriverEmail();
            // Label and edit field start with the same address, so edit mode opens with the
            // current value; a null or empty address blanks both.
            if (Utils.notNullNotEmpty(email)) {
                textEmail.setText(mDriver.getmDriverEmail());
                emailET.setText(mDriver.getmDriverEmail());

            } else {
                textEmail.setText("");
                emailET.setText("");
            }

        }

        // Duplicates the logic in onOptionsItemSelected, so the button and the menu entry behave
        // identically.
        updateBUT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textEmail.getVisibility() == View.VISIBLE) {
                    textEmail.setVisibility(View.GONE);
                    emailET.setVisibility(View.VISIBLE);
                    updateBUT.setText("Save Information");
                    updatePhotoButtonsLL.setVisibility(View.VISIBLE);
                } else {
                    if (emailET.getText().toString().length() == 0) {
                        textEmail.setVisibility(View.VISIBLE);
                        emailET.setVisibility(View.GONE);
                        updatePhotoButtonsLL.setVisibility(View.INVISIBLE);
                        updateBUT.setText("Update Profile");
                    } else {
                        if (Utils.isValidEmail(emailET.getText().toString())) {
                            TransportationJSONClientUsage.updateProfileEmail(mContext, emailET.getText().toString(), new TransportationJsonResponseHandler.TransportationCallback() {
                                @Override
                                public void onSuccess(JSONObject o) {
                                    super.onSuccess(o);
                                    textEmail.setText(emailET.getText().toString());
                                    FormHelper.showShortToast(mContext, "Update successful");
                                    Console.wtf(TAG, "incoming 1: " + o.toString());
                                }

                                @Override
                                public void onSuccess(JSONArray o) {
                                    super.onSuccess(o);
                                    textEmail.setText(emailET.getText().toString());
                                    FormHelper.showShortToast(mContext, "Update successful");

                                    Console.wtf(TAG, "incoming 2: " + o.toString());
                                }

                                @Override
                                public void onFailure(String e) {
                                    super.onFailure(e);
                                    FormHelper.showLongToast(mContext, "Could not update email");
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    textEmail.setVisibility(View.VISIBLE);
                                    emailET.setVisibility(View.GONE);
                                    updatePhotoButtonsLL.setVisibility(View.INVISIBLE);
                                    updateBUT.setText("Update Profile");
                                }
                            });
                        } else {
                            FormHelper.showShortToast(mContext, "Email invalid");
                        }
                    }
                }
            }
        });

        // A car counts as missing when the stored number is null, empty, or the text "null" in any
        // case. matches requires a whole-string match, so "NULL" lowercases to "null" and matches,
        // while "null1" does not.
        boolean carIsNull = false;
        if (sessionManager.getCarNumber() == null ||
                sessionManager.getCarNumber().toLowerCase().matches("null") ||
                sessionManager.getCarNumber().toLowerCase().matches(""))
            carIsNull = true;
        TextView carNumberTV = (TextView) view.findViewById(R.id.textCarNumber);
        // With no car number the TextView keeps whatever text the layout gave it.
        if (!carIsNull) carNumberTV.setText("Car Number: " + sessionManager.getCarNumber());

        //region displaying car information under profile picture
        //car information
        TextView carInformation = (TextView) view.findViewById(R.id.text_car_info);
        // Built as "[color ]year? make model" plus an optional plate line. Example: color "Red",
        // no year, make "A", model "B" and plate "XY" produce "Red A B" followed by "License
        // plate: XY" on the next line.
        StringBuilder carInfo = new StringBuilder();

        //if the car color is populated, then it is added on front of all the other details
        if (Utils.notNullNotEmpty(mDriver.getmCarColor())) {
            carInfo.append(mDriver.getmCarColor()).append(" ");
        }

        //if the car year is populated, then it is added before make and model
        if (Utils.notNullNotEmpty(mDriver.getmCarYear())) {
            carInfo.append(mDriver.getmCarYear()).append(" ");
        }

        // Make and model are appended without a check, unlike color, year and plate.
        carInfo.append(mDriver.getmCarMake()).append(" ");

        carInfo.append(mDriver.getmCarModel());

        // The plate line is skipped when the plate is null, empty or "none" in any case.
        if (Utils.notNullNotEmpty(mDriver.getmCarPlate()) && !mDriver.getmCarPlate().toLowerCase().matches("none")) {
            carInfo.append("\nLicense plate: ").append(mDriver.getmCarPlate()).append(" ");
        }

        // Whether car details appear depends only on carIsNull; with no car number the label reads
        // "No car assigned" however complete the other fields are.
        if (!carIsNull) carInformation.setText(carInfo);
        else carInformation.setText("No car assigned");
        //endregion

        //region Snooze Buttons
        final View.OnClickListener snoozeActivate = new View.OnClickListener() {
            // Active while no snooze is set: opens a dialog offering four durations and a Cancel
            // item.
            public void onClick(final View v) {

                // Restored on the button when a snooze is cancelled
                final View.OnClickListener activateListener = this;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Array positions 0 to 4 are the case labels in the switch below, so reordering
                // these strings changes which duration is stored.
                final CharSequence[] times = {" 1 Hour ", " 2 Hour ", " 4 Hours ", " 8 Hours ", " Cancel "};

                builder.setTitle("Snooze Notifications");
                // -1 preselects nothing, and there is no confirm button: the first item tapped is
                // applied at once and the dialog closes.
                builder.setSingleChoiceItems(times, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0: //1 hour
                                GregorianCalendar newDate = new GregorianCalendar();
                                // Expiry is now plus the duration in milliseconds; 3600000 ms is
                                // one hour. Example: a current time of 1000000 is stored as the
                                // text "4600000".
                                newDate.setTimeInMillis(newDate.getTimeInMillis() + 3600000l);

                                String inString = "" + newDate.getTimeInMillis();
                                // Any earlier value is deleted before writing, so the file holds
                                // only the new expiry.
                                if (Utils.checkForFile(Global.appContext, "snooze"))
                                    Utils.deleteInternalFile(Global.appContext, "snooze");
                                Utils.writeIntoInternalStorage(Global.appContext, "snooze", inString);

                                // The button switches to cancel mode; its listener deletes the
                                // file and restores activateListener, the same effect
                                // snoozeCancelOCL has when the screen opens with a snooze already
                                // running.
                                snoozeNotificationsButton.setText("Cancel Snooze");
                                snoozeNotificationsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (Utils.checkForFile(Global.appContext, "snooze"))
                                            Utils.deleteInternalFile(Global.appContext, "snooze");
                                        snoozeNotificationsButton.setOnClickListener(activateListener);
                                        snoozeNotificationsButton.setText("Snooze Notifications");
                                    }
                                });

                                break;

                            case 1: //2 hour
                                GregorianCalendar newDate1 = new GregorianCalendar();
                                // 7200000 ms is two hours; the rest mirrors case 0.
                                newDate1.setTimeInMillis(newDate1.getTimeInMillis() + 7200000l);

                                String inString1 = "" + newDate1.getTimeInMillis();
                                if (Utils.checkForFile(Global.appContext, "snooze"))
                                    Utils.deleteInternalFile(Global.appContext, "snooze");
                                Utils.writeIntoInternalStorage(Global.appContext, "snooze", inString1);

                                snoozeNotificationsButton.setText("Cancel Snooze");
                                snoozeNotificationsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (Utils.checkForFile(Global.appContext, "snooze"))
                                            Utils.deleteInternalFile(Global.appContext, "snooze");
                                        snoozeNotificationsButton.setOnClickListener(activateListener);
                                        snoozeNotificationsButton.setText("Snooze Notifications");
                                    }
                                });

                                break;

                            case 2: //4 hour
                                GregorianCalendar newDate2 = new GregorianCalendar();
                                // 14400000 ms is four hours; the rest mirrors case 0.
                                newDate2.setTimeInMillis(newDate2.getTimeInMillis() + 14400000l);

                                String inString2 = "" + newDate2.getTimeInMillis();
                                if (Utils.checkForFile(Global.appContext, "snooze"))
                                    Utils.deleteInternalFile(Global.appContext, "snooze");
                                Utils.writeIntoInternalStorage(Global.appContext, "snooze", inString2);

                                snoozeNotificationsButton.setText("Cancel Snooze");
                                snoozeNotificationsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (Utils.checkForFile(Global.appContext, "snooze"))
                                            Utils.deleteInternalFile(Global.appContext, "snooze");
                                        snoozeNotificationsButton.setOnClickListener(activateListener);
                                        snoozeNotificationsButton.setText("Snooze Notifications");
                                    }
                                });

                                break;


                            case 3://8 hour
                                GregorianCalendar newDate3 = new GregorianCalendar();
                                // 28800000 ms is eight hours; the rest mirrors case 0.
                                newDate3.setTimeInMillis(newDate3.getTimeInMillis() + 28800000l);

                                String inString3 = "" + newDate3.getTimeInMillis();
                                if (Utils.checkForFile(Global.appContext, "snooze"))
                                    Utils.deleteInternalFile(Global.appContext, "snooze");
                                Utils.writeIntoInternalStorage(Global.appContext, "snooze", inString3);


                                snoozeNotificationsButton.setText("Cancel Snooze");
                                snoozeNotificationsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (Utils.checkForFile(Global.appContext, "snooze"))
                                            Utils.deleteInternalFile(Global.appContext, "snooze");
                                        snoozeNotificationsButton.setOnClickListener(activateListener);
                                        snoozeNotificationsButton.setText("Snooze Notifications");
                                    }
                                });
                                break;


                            // Removes any stored expiry but leaves the button alone: the dialog
                            // only opens from the activate listener, so the button already reads
                            // "Snooze Notifications".
                            case 4:
                                if (Utils.checkForFile(Global.appContext, "snooze"))
                                    Utils.deleteInternalFile(Global.appContext, "snooze");

                                break;
                        }

                        // Runs after every choice, including Cancel, using the field assigned when
                        // the dialog was created.
                        snoozeDialog.dismiss();
                    }
                });

                // Assigned before show, so snoozeDialog is set by the time any item can be tapped.
                snoozeDialog = builder.create();
                snoozeDialog.show();

            }
        };

        // Installed when the screen opens while a stored expiry is still in the future; it clears
        // the file and returns the button to the activate listener.
        final View.OnClickListener snoozeCancelOCL = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkForFile(Global.appContext, "snooze"))
                    Utils.deleteInternalFile(Global.appContext, "snooze");
                snoozeNotificationsButton.setOnClickListener(snoozeActivate);
                snoozeNotificationsButton.setText("Snooze Notifications");
            }
        };


        //on screen creation, checking to see if there is a saved date for the notification snooze
        if (Utils.checkForFile(Global.appContext, "snooze")) {
            try {
                // The file holds milliseconds as decimal text. If that moment is still after now
                // the button starts in cancel mode; otherwise the expired file is deleted and the
                // button starts in activate mode. Example: a value one hour ahead of now gives
                // "Cancel Snooze".
                String inString = Utils.returnInternalStorageInfo(Global.appContext, "snooze");
                GregorianCalendar snoozeCal = new GregorianCalendar();
                snoozeCal.setTimeInMillis(Long.parseLong(inString));

                GregorianCalendar nowCal = new GregorianCalendar();

                if (snoozeCal.after(nowCal)) {
                    snoozeNotificationsButton.setText("Cancel Snooze");
                    snoozeNotificationsButton.setOnClickListener(snoozeCancelOCL);
                } else {
                    Utils.deleteInternalFile(Global.appContext, "snooze");
                    snoozeNotificationsButton.setOnClickListener(snoozeActivate);
                    snoozeNotificationsButton.setText("Snooze Notifications");
                }

            } catch (IOException e) {
                // A failed read is treated as no snooze: the file, if any, is removed and the
                // button is reset to activate mode.
                e.printStackTrace();
                if (Utils.checkForFile(Global.appContext, "snooze"))
                    Utils.deleteInternalFile(Global.appContext, "snooze");
                snoozeNotificationsButton.setOnClickListener(snoozeActivate);
                snoozeNotificationsButton.setText("Snooze Notifications");
            }
        } else {
            snoozeNotificationsButton.setOnClickListener(snoozeActivate);
            snoozeNotificationsButton.setText("Snooze Notifications");
        }

        //endregion

        final CheckBox savePassword = (CheckBox) view.findViewById(R.id.preference_save_password_check);

        // First pass: contents containing the "_no_<" marker leave the box unchecked; any other
        // contents check it.
        if (Utils.checkForFile(getActivity(), "savepassword")) {
            try {

                String savedPreference = Utils.returnInternalStorageInfo(getActivity(), "savepassword");

                if (savedPreference.contains("_no_<")) {
                    savePassword.setChecked(false);
                } else {
                    savePassword.setChecked(true);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Second pass parses the file as JSON; when it succeeds, its savePassword flag (false when
        // the key is absent) overrides the first pass. A file that is not JSON throws
        // JSONException here, and the first pass's state stands.
        if (Utils.checkForFile(getActivity(), "savepassword")) {
            try {

                JSONObject savedPassword = new JSONObject(Utils.returnInternalStorageInfo(getActivity(), "savepassword"));

                boolean savePasswordPreference = savedPassword.optBoolean("savePassword", false);
                if (savePasswordPreference) {
                    savePassword.setChecked(true);
                } else {
                    savePassword.setChecked(false);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Console.wtf(TAG, "file doesnt exist");
        }

        // Added after the setChecked calls above, so restoring the stored state does not trigger a
        // rewrite. Each toggle replaces the file with a JSON object of driverID, appVersion,
        // password and savePassword, the format the second read pass parses.
        savePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject updateStorage = new JSONObject();

                try {

                    updateStorage.put("driverID", sessionManager.getDriverID());
                    updateStorage.put("appVersion", Utils.getVersion(getActivity()));

                    if (isChecked) {
                        // When checked, the session password is stored after passing through
                        // EncryptionHelper.encode; when unchecked, the literal "nopassword" takes
                        // its place and savePassword is false.
                        updateStorage.put("password", EncryptionHelper.encode(sessionManager.getPassword()));
                        updateStorage.put("savePassword", true);
                    } else {
                        updateStorage.put("password", "nopassword");
                        updateStorage.put("savePassword", false);
                    }

                    // The old file is deleted before writing so it holds only the new JSON.
                    if (Utils.checkForFile(getActivity(), "savepassword"))
                        Utils.deleteInternalFile(getActivity(), "savepassword");

                    Utils.writeIntoInternalStorage(getActivity(), "savepassword", updateStorage.toString());

                    FormHelper.showShortToast(getActivity(), "Preference Updated");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // After 3, 4 or 5 taps the driver image flips and is reloaded
        mDriverImage.setOnClickListener(new View.OnClickListener() {
            // mTapCount is the tap threshold, drawn when the listener is built and again after
            // each flip; mTapIndex counts taps since the last flip.
            private int mTapCount = getTapCount();
            private int mTapIndex;

            private int getTapCount() {
                Random random = new Random();
                // >>> 1 clears the sign bit so the remainder cannot be negative; % 3 gives 0 to 2,
                // and + 3 gives 3 to 5. Example: nextInt() = 10 shifts to 5, 5 % 3 = 2, so the
                // threshold is 5 taps.
                return (random.nextInt() >>> 1) % 3 + 3;
            }

            @Override
            public void onClick(View view)
            {
                // Pre-increment means that with a threshold of 3 the third tap starts the flip.
                if (++mTapIndex == mTapCount) {
                    Animation animShrink = AnimationUtils.loadAnimation(mContext, R.anim.flip);
                    assert animShrink != null;
                    animShrink.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Clicks are disabled and the counter reset when the animation starts,
                            // so taps made mid-animation are not counted toward the next flip.
                            mDriverImage.setClickable(false);
                            mTapIndex = 0;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Chained after the flip ends: the come_in animation plays next, and
                            // only when it finishes is the image reloaded.
                            Animation animBig = AnimationUtils.loadAnimation(mContext, R.anim.come_in);
                            assert animBig != null;
                            animBig.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    // Draws a new threshold and re-enables clicks before fetching,
                                    // then loads the image address the same way the initial fetch
                                    // does.
                                    mTapCount = getTapCount();
                                    mDriverImage.setClickable(true);
                                    TransportationJSONClientUsage.getDriverImage(mContext, new TransportationJsonResponseHandler.TransportationCallback() {
                                        @Override
                                        public void onSuccess(String o) {
                                            super.onSuccess(o);
                                            Console.wtf("ProfileFragment", "onSuccess " + o);

                                            try {
                                                // Create global configuration and initialize ImageLoader with this configuration
                                                ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(mContext);
                                                ImageLoader.getInstance().init(config.build());

                                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                        .cacheInMemory()
                                                        .cacheOnDisc()
                                                        .build();
                                                sessionManager.setDriverImage(new JSONObject(o).getString("Data"));
                                                ImageLoader.getInstance().displayImage(new JSONObject(o).getString("Data"), mDriverImage, options);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {}
                            });

                            mDriverImage.startAnimation(animBig);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    mDriverImage.startAnimation(animShrink);
                }
            }
        });

        // Asks for any image through ACTION_GET_CONTENT in a chooser; the pick returns to
        // onActivityResult under RESULT_LOAD_FROM_GALLERY.
        buttonGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                Intent chooser = Intent.createChooser(intent, "Select Picture");
                startActivityForResult(chooser, RESULT_LOAD_FROM_GALLERY);
            }
        });

        // The camera button works only when some activity can handle ACTION_IMAGE_CAPTURE;
        // otherwise it is disabled.
        if (isIntentAvailable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {

            buttonCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture goes to a file named "driver" at the external storage root.
                    // EXTRA_OUTPUT tells the camera where to write, and the same Uri is kept in
                    // mImageUri because onActivityResult reads the picture from there, not from
                    // the result Intent.
                    File photo = new File(Environment.getExternalStorageDirectory(), "driver");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    intent.putExtra("return-data", true);
                    mImageUri = Uri.fromFile(photo);
                    startActivityForResult(intent, RESULT_LOAD_FROM_CAMERA);
                }
            });

        } else {
            buttonCamera.setEnabled(false);
        }

        //set font
        Utils.setFontAllView((ViewGroup) view);
        // Load the driver image from the server
        TransportationJSONClientUsage.getDriverImage(mContext, new TransportationJsonResponseHandler.TransportationCallback() {
            // Initial load of the server photo, handled exactly as in refreshDriverImageEvent but
            // using mContext and the captured sessionManager.
            @Override
            public void onSuccess(String o) {
                super.onSuccess(o);
                Console.wtf("ProfileFragment", "onSuccess " + o);

                try {
                    // Create global configuration and initialize ImageLoader with this configuration
                    ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(mContext);
                    ImageLoader.getInstance().init(config.build());

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory()
                            .cacheOnDisc()
                            .build();
                    sessionManager.setDriverImage(new JSONObject(o).getString("Data"));
                    ImageLoader.getInstance().displayImage(new JSONObject(o).getString("Data"), mDriverImage, options);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // mainThreadEventBus is assigned only in onCreateView; if that never ran, the field is
            // null and the resulting exception is caught here so onDestroy still completes.
            mainThreadEventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView, so a camera result delivered after the activity
        // is recreated still has its target Uri.
        outState.putParcelable("imageUri", mImageUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored; only RESULT_OK is processed.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case RESULT_LOAD_FROM_GALLERY:
                    if (data != null) {
                        try {
                            Uri selectedImage = data.getData();
                            ContentResolver cr = mContext.getContentResolver();

                            // inSampleSize 2 decodes at half width and half height. Example: a
                            // 3000x2000 picture decodes to 1500x1000, and scaleDown's ratio
                            // min(400/1500, 400/1000) = 0.267 then yields about 400x267.
                            InputStream imageStream = cr.openInputStream(selectedImage);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            // Requests a garbage collection just before the decode, which
                            // allocates the full sampled bitmap.
                            Runtime.getRuntime().gc();
                            Bitmap selectedBitmap = BitmapFactory.decodeStream(imageStream, null, options);

                            // decodeStream returns null for data it cannot decode; in that case
                            // nothing is shown or uploaded and no toast appears.
                            if (selectedBitmap != null) {
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                                    // Orientation is read from the original Uri and applied to the
                                    // sampled bitmap, since sampling does not change which way the
                                    // picture faces.
                                    float rotation = rotationForImage(mContext, selectedImage);
                                    Bitmap bitmap = scaleDown(selectedBitmap, MAX_BITMAP_SIZE, true, rotation);

                                    // Both the profile image and Global.sidebarProfile show the
                                    // new picture before the upload starts, so the display does
                                    // not wait on the server.
                                    mDriverImage.setImageBitmap(bitmap);
                                    Global.sidebarProfile.setImageBitmap(bitmap);
                                    /* Compress the bitmap before sending it to the server */
                                    bitmap.compress(Bitmap.CompressFormat.PNG, BITMAP_QUALITY, stream);
                                    // Upload callbacks only log; a server failure leaves the new
                                    // picture on screen with no message to the driver.
                                    try {
                                        TransportationJSONClientUsage.uploadDriverImage(mContext, stream.toByteArray(), new TransportationJsonResponseHandler.TransportationCallback() {
                                            @Override
                                            public void onStart() {
                                                super.onStart();
                                                Console.wtf(TAG, "**DI onStart2");
                                            }

                                            @Override
                                            public void onSuccess(JSONObject o) {
                                                super.onSuccess(o);
                                                Console.wtf(TAG, "**DI onSuccess2 " + o.toString());
                                            }

                                            @Override
                                            public void onFailure(String e) {
                                                super.onFailure(e);
                                                Console.wtf(TAG, "**DI onFailure2 " + e);
                                            }

                                            @Override
                                            public void onSuccess(String o) {
                                                Console.wtf(TAG, "**DI onSuccess22 " + o);
                                                super.onSuccess(o);
                                            }

                                            @Override
                                            public void onFinish() {
                                                super.onFinish();
                                                Console.wtf(TAG, "**DI onFinish2");
                                            }
                                        });

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while opening or decoding the chosen picture ends with
                            // this toast.
                            FormHelper.showShortToast(mContext, "Failed to load picture");
                        }
                    }
                    break;
                case RESULT_LOAD_FROM_CAMERA: {
                    // Uses the Uri set when the camera was launched, or the one restored from
                    // saved state if the screen was recreated meanwhile.
                    Uri selectedImage = mImageUri;
                    ContentResolver cr = mContext.getContentResolver();
                    // Tells observers registered on this Uri that its content has changed, now
                    // that the camera has written the file.
                    cr.notifyChange(selectedImage, null);
                    try {
                        // Unlike the gallery path, the capture is decoded at full size before
                        // scaleDown brings its longer side to 400.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        float rotation = rotationForImage(mContext, selectedImage);
                        bitmap = scaleDown(bitmap, MAX_BITMAP_SIZE, true, rotation);

                        mDriverImage.setImageBitmap(bitmap);
                        Global.sidebarProfile.setImageBitmap(bitmap);
                        /* Compress the bitmap before sending it to the server */
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                        try {
                            TransportationJSONClientUsage.uploadDriverImage(mContext, stream.toByteArray(), new TransportationJsonResponseHandler.TransportationCallback() {
                                @Override
                                public void onStart() {
                                    super.onStart();
                                    Console.wtf(TAG, "**DI onStart");
                                }

                                @Override
                                public void onSuccess(JSONObject o) {
                                    super.onSuccess(o);
                                    Console.wtf(TAG, "**DI onSuccess");
                                }

                                @Override
                                public void onFailure(String e) {
                                    super.onFailure(e);
                                    Console.wtf(TAG, "**DI onFailure " + e);
                                }

                                @Override
                                public void onSuccess(String o) {
                                    Console.wtf(TAG, "**DI onSuccess  " + o);
                                    super.onSuccess(o);
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    Console.wtf(TAG, "**DI onFinish");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // A missing file, a decode failure or any other error in this path
                        // produces the toast, and the image views stay as they were.
                        FormHelper.showShortToast(mContext, "Failed to load picture");
                    }
                }
                break;
            }
        }
    }

}
