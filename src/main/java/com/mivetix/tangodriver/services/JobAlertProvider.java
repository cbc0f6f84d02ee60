/*
 * Shows a countdown overlay dialog for each incoming ride offer and sends the driver's accept or
 * reject answer through DriverSocketClient. showJobAlert builds one dialog per confirmation number
 * and registers it in INTERFACES and Global.alertDialog. It then starts a per-second timer that
 * redraws the pie chart, beeps and vibrates until time runs out and the dialog is cancelled.
 * Offers that arrive while one is showing wait in the static jobQueue. Rejecting or timing out
 * removes the current bundle and shows the queue head, while accepting clears the queue and
 * dismisses the other queued offers. destroyAlert runs from both the dismiss and the cancel
 * listeners; it unregisters the dialog and stops vibration and sound.
 */
package com.mivetix.tangodriver.services;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.MyCountDownTimer;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.TriggerJobListRefreshEvent;
import com.mivetix.tangodriver.view.CustomDialog;
import com.mivetix.tangodriver.view.PieChartView;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

public class JobAlertProvider {
  /**
   * Maps a confirmation number to its open dialog; while an entry exists, showJobAlert will not
   * build a second dialog for that number, until destroyAlert removes it.
   */
  private static final HashMap<String, CustomDialog.CustomDialogInterface> INTERFACES = new HashMap<String, CustomDialog.CustomDialogInterface>();
  /**
   * Formats the pickup time as weekday and 12-hour clock time, such as "Monday 3:05 PM", in the
   * default locale.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE h:mm a");
  private static final String TAG = "Job Alert Provider";
  /**
   * Used only when the bundle has no EXTRA_TIMEOUT value.
   */
  private static final int DEFAULT_TIMEOUT = 30000; // 30 seconds in milliseconds
  private static final int SLEEP_INTERVAL = 1000; // 1 second to tick the timer
  private static final long VIBRATE_DURATION = 200; // 0.2 seconds of vibration per tick
  /**
   * Offers waiting to be shown. It is never created here, and the button and cancel handlers use
   * it without a null check, so it must exist before a dialog's buttons or timeout act. The head
   * stays queued while its dialog shows.
   */
  public static PriorityQueue<Bundle> jobQueue;
  /**
   * Bundles are not Comparable, so the job queue orders the waiting offers by their rides'
   * pickup times.
   */
  public static final Comparator<Bundle> OFFER_ORDER = new Comparator<Bundle>() {
    @Override
    public int compare(Bundle first, Bundle second) {
      // A bundle whose EXTRA_RIDE is not a Ride makes this throw ClassCastException, which the
      // queue handlers below catch.
      return ((Ride) first.getSerializable("EXTRA_RIDE")).getPickupTime()
          .compareTo(((Ride) second.getSerializable("EXTRA_RIDE")).getPickupTime());
    }
  };
  /**
   * Arrival time of each offer, keyed by confirmation number; onBuildComplete subtracts it from
   * the current time to shorten the countdown, so an entry must be present before the dialog is
   * built.
   */
  public static HashMap<String, GregorianCalendar> jobQueueTimes;
  /**
   * Confirmation numbers passed to showJobAlert, in natural String order; each call adds one,
   * duplicates included, and accepting an offer dismisses whatever numbers remain.
   */
  public static PriorityQueue<String> simpleJobQueue;
  /**
   * Shared by all dialogs, so the ticks of overlapping dialogs drive the same vibrator and player.
   */
  private static Vibrator mVibrator;
  private static MediaPlayer mMediaPlayer;

  /**
   * Removing the INTERFACES entry lets the same confirmation number be shown again later, and
   * stopSound releases the player so the next tick creates a fresh one.
   */
  private static void destroyAlert(final String confirmationNumber) {
    INTERFACES.remove(confirmationNumber);
    if (mVibrator != null) {
      mVibrator.cancel();
    }
    stopSound();
  }

  /**
   * Throws ClassCastException when EXTRA_RIDE is not a Ride; the reject and cancel paths that call
   * it again catch that. A null bundle is only logged.
   */
  public static void showJobAlert(final Context context, final Bundle bundle) throws ClassCastException {

    if (bundle != null) {
      final Ride ride = (Ride) bundle.getSerializable("EXTRA_RIDE");
      final MainThreadEventBus mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
      final String confirmationNumber = ride.getConfirmationNumber();

      // Created lazily on the first offer.
      if (simpleJobQueue == null) {
        simpleJobQueue = new PriorityQueue<String>();
      }
      simpleJobQueue.add(confirmationNumber);

      // Only the first call for a confirmation number builds a dialog; a repeat call while that
      // dialog is open only adds the number to simpleJobQueue again.
      if (INTERFACES.get(confirmationNumber) == null) {
        final boolean dismissReject = bundle.getBoolean("EXTRA_DISMISS_REJECT");
        final boolean hideRejectOffduty = bundle.getBoolean("hideoffdutyreject",false);

        // EXTRA_TIMEOUT is in milliseconds; integer division turns 30000 into 30 seconds and
        // truncates 12500 to 12.
        final int timeout = bundle.getInt("EXTRA_TIMEOUT", DEFAULT_TIMEOUT) / 1000;
        CustomDialog.showOverlayDialog(context, new CustomDialog.CustomDialogBuilder() {
          @Override
          public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.dialog_ask_job, null);

            final TextView textTitle = (TextView) view.findViewById(R.id.text_title);
            // The title shows the full timeout at first; onBuildComplete replaces it with the
            // seconds actually remaining.
            final String titleText = "Job Offer - " + timeout;
            textTitle.setText(titleText);

            final TextView textConfirmationNumber = (TextView) view.findViewById(R.id.text_confirmation_number);
            textConfirmationNumber.setText(confirmationNumber);

            final TextView textPickupTime = (TextView) view.findViewById(R.id.text_pickup_time);
            final String pickupTimeText = DATE_FORMAT.format(ride.getPickupTime());
            textPickupTime.setText(pickupTimeText);

            final TextView textPickupAddress = (TextView) view.findViewById(R.id.pickup_address);
            final String pickupAddressText = ride.getPickupAddress();
            textPickupAddress.setText(pickupAddressText);

            final TextView textDropoffAddress = (TextView) view.findViewById(R.id.dropoff_address);
            final TextView textDropoffAddressLabel = (TextView) view.findViewById(R.id.label_dropoff_address);

            // Without a drop-off address, the label and the value are both hidden rather than
            // shown blank.
            if(Utils.notNullNotEmpty(ride.getDropOffAddress())){
              final String dropoffAddressText = ride.getDropOffAddress();
              textDropoffAddress.setText(dropoffAddressText);
              textDropoffAddress.setVisibility(View.VISIBLE);
              textDropoffAddressLabel.setVisibility(View.VISIBLE);
            }else{
              textDropoffAddress.setVisibility(View.GONE);
              textDropoffAddressLabel.setVisibility(View.GONE);
            }

            if(hideRejectOffduty){
              LinearLayout rejectOffDutyBtnLayout = (LinearLayout) view.findViewById(R.id.layout_reject_offduty_button);
              rejectOffDutyBtnLayout.setVisibility(View.GONE);
            }

            Utils.setFontAllView((ViewGroup) view);
            return view;
          }

          @Override
          public void onBuildComplete(View view, final CustomDialog.CustomDialogInterface dialogInterface) {
            INTERFACES.put(confirmationNumber, dialogInterface);
            // Global.alertDialog ends up as the most recently built dialog, which dismissJobAlert
            // dismisses whatever its confirmation number.
            Global.alertDialog = dialogInterface;

            final PieChartView backgroundView = (PieChartView) view.findViewById(R.id.pie_chart);
            final TextView textTitle = (TextView) view.findViewById(R.id.text_title);

            if (mVibrator == null) {
              mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            GregorianCalendar time = new GregorianCalendar();
            Console.wtf(TAG, "ride b4 error = " + ride.toString());
            Console.wtf(TAG, "time b4 error = " + jobQueueTimes.get(confirmationNumber).toString());
            GregorianCalendar arrivalTime = jobQueueTimes.get(confirmationNumber);
            // For example, a 30-second timeout with the offer arriving 12.4 s ago gives 30 - 12.4
            // = 17.6, cast to 17; an offer older than its timeout gives zero or less.
            double elapsedTime = time.getTimeInMillis() - arrivalTime.getTimeInMillis();
            double timeRemaining = timeout - elapsedTime/1000;
            int newTimeout = (int) timeRemaining;
            Console.wtf(TAG, "new timeout = " + newTimeout);



            String titleText = String.format("Job Offer - %s", newTimeout);
            textTitle.setText(titleText);
            // Counts newTimeout seconds in SLEEP_INTERVAL steps. onFinish cancels rather than
            // dismisses, so the cancel listener removes this offer and shows the next one.
            final MyCountDownTimer myCountDownTimer = new MyCountDownTimer(newTimeout, SLEEP_INTERVAL) {
              @Override
              public void onTick(final int secondsUntilFinished) {
                // Divides by the full timeout, not newTimeout, so a late offer's pie starts
                // part-empty: 17 of 30 seconds fills about 0.57 of it.
                float fraction = (float) secondsUntilFinished / timeout;
                backgroundView.updateFraction(fraction);
                String titleText = String.format("Job Offer - %s", secondsUntilFinished);
                textTitle.setText(titleText);

                // Each tick beeps unless snooze is active, but it vibrates every time; mVibrator
                // is set above before the timer starts.
                if (!Utils.isSnoozeActive()) {
                  JobAlertProvider.playSound(context);
                }
                mVibrator.vibrate(VIBRATE_DURATION);
              }

              @Override
              public void onFinish() {
                dialogInterface.cancel();
              }
            };

            final Button buttonAccept = (Button) view.findViewById(R.id.button_accept);
            buttonAccept.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {

                  DriverSocketClient.answerOffer(confirmationNumber,true);

                } catch (Exception e) {
                  FormHelper.showLongToast(context, "Failed to accept the job");

                }
                finally {
                  // Whether or not the answer was sent, the dialog closes and the rides list
                  // opens.
                  dialogInterface.dismiss();
                  Intent intent = new Intent(context, RidesListActivity.class);

                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  // NEW_TASK lets startActivity work from a non-activity context, such as the
                  // application context used when context is null.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                  if(context==null){
                    TransitDriverApplication.getContext().startActivity(intent);

                    // refresh the job list once the rides screen is shown
                    Handler handler = new Handler();
                    // Waits 1.2 s for the rides screen, then refreshes the list only if a rides
                    // fragment exists.
                    handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if(Global.currentRidesFragment!=null) {
                          mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                        }
                      }
                    }, 1200);
                  }else{
                    context.startActivity(intent);

                    // refresh the job list once the rides screen is shown
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if(Global.currentRidesFragment!=null) {
                          mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                        }
                      }
                    }, 1200);
                  }

                  try{
                    // Accepting one offer ends the rest: one occurrence of the accepted number
                    // leaves simpleJobQueue, the waiting bundles are dropped, and each remaining
                    // number's dialog is dismissed.
                    JobAlertProvider.simpleJobQueue.remove(confirmationNumber);

                    jobQueue.clear();
                    for (String queuedConfirmationNumber: simpleJobQueue){
                      JobAlertProvider.dismissJobAlert(queuedConfirmationNumber);
                    }

                    if(jobQueue.contains(bundle)){
                      jobQueue.remove(bundle);
                    }
                  }catch(ClassCastException cce) {
                    cce.printStackTrace();
                  }
                }
              }
            });

            final Button buttonReject = (Button) view.findViewById(R.id.button_reject);
            buttonReject.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // dismiss, not cancel: the cancel listener would show the next offer too
                dialogInterface.dismiss();
                // With dismissReject set, only rejectJob is sent and a failure is not caught;
                // otherwise rejectJob and a negative answerOffer are sent together, and a failure
                // shows a toast.
                if (dismissReject) {
                  DriverSocketClient.rejectJob(confirmationNumber);
                } else {
                  try {
                    DriverSocketClient.rejectJob(confirmationNumber);
                    DriverSocketClient.answerOffer(confirmationNumber,false);
                  } catch (Exception e) {
                    FormHelper.showShortToast(context, "Failed to reject the job");
                  }
                }

                // remove this alert from the queue and show the next queued one
                Console.wtf(TAG, "bundle = " + bundle.toString());

                // Bundle does not override equals, so only the same Bundle instance that was
                // queued is removed.
                if(jobQueue.contains(bundle)){
                  jobQueue.remove(bundle);
                }

                if(!jobQueue.isEmpty()){
                  // The next offer stays in the queue while it shows, as the first one does, so an
                  // offer that comes meanwhile waits. ClassCastException is caught in case a queue
                  // without OFFER_ORDER holds the offers. The fallback shows the head of the queue
                  // and then discards the rest.
                  try {
                    Bundle nextJob = jobQueue.peek();
                    JobAlertProvider.showJobAlert(context, nextJob);
                  }catch(ClassCastException cce) {
                    cce.printStackTrace();
                    try {
                      Bundle nextJob = jobQueue.peek();
                      JobAlertProvider.showJobAlert(context, nextJob);
                      jobQueue.clear();
                    }catch(ClassCastException cce2) {
                      jobQueue.clear();
                    }
                  }
                }else{

                  // With no offer waiting, the job list is refreshed after 2 seconds.
                  UIThreadProvider.postActionDelayed(new Runnable() {
                    @Override public void run() {
                      mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                      if (context != null) {
                      }
                    }
                  }, 2000);


                }
              }
            });

            // Follows the same flow as reject, but it also switches the driver off duty, only when
            // dismissReject is false and both socket calls succeed.
            final Button buttonRejectOffDuty = (Button) view.findViewById(R.id.button_reject_offduty);
            buttonRejectOffDuty.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // dismiss, not cancel: the cancel listener would show the next offer too
                dialogInterface.dismiss();
                if (dismissReject) {
                  DriverSocketClient.rejectJob(confirmationNumber);
                } else {
                  try {
                    DriverSocketClient.rejectJob(confirmationNumber);
                    DriverSocketClient.answerOffer(confirmationNumber,false);
                    RidesListActivity.toggleOffDuty();
                  } catch (Exception e) {
                    FormHelper.showShortToast(context, "Failed to reject the job");
                  }
                }

                // remove this alert from the queue and show the next queued one
                Console.wtf(TAG, "bundle = " + bundle.toString());

                if(jobQueue.contains(bundle)){
                  jobQueue.remove(bundle);
                }

                if(!jobQueue.isEmpty()){
                  try {
                    Bundle nextJob = jobQueue.peek();
                    JobAlertProvider.showJobAlert(context, nextJob);
                  }catch(ClassCastException cce) {
                    cce.printStackTrace();
                    try {
                      Bundle nextJob = jobQueue.peek();
                      JobAlertProvider.showJobAlert(context, nextJob);
                      jobQueue.clear();
                    }catch(ClassCastException cce2) {
                      jobQueue.clear();
                    }
                  }
                }else{

                  UIThreadProvider.postActionDelayed(new Runnable() {
                    @Override public void run() {
                      mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                      if (context != null) {
                      }
                    }
                  }, 2000);


                }
              }
            });

            // The dismiss listener only stops the timer and cleans up; it does not show the next
            // queued offer, so the buttons handle the queue themselves.
            dialogInterface.setDismissListener(new CustomDialog.DismissListener() {
              @Override
              public void onDismiss() {
                myCountDownTimer.cancel();
                destroyAlert(confirmationNumber);
              }
            });

            // override on cancel
            dialogInterface.setCancelListener(new CustomDialog.CancelListener() {
              @Override
              public void onCancel() {
                myCountDownTimer.cancel();
                try{
                  destroyAlert(confirmationNumber);

                  if(jobQueue.contains(bundle)){
                    jobQueue.remove(bundle);
                  }
                  if(!jobQueue.isEmpty()){
                    // peek leaves the head queued, so that offer's own later reject or timeout
                    // removes it.
                    Bundle nextJob = jobQueue.peek();
                    JobAlertProvider.showJobAlert(context, nextJob);
                  }
                }catch(ClassCastException cce){
                  cce.printStackTrace();

                }

              }
            });


            backgroundView.show();
            // The timer starts after the cancel listener is attached, because its onFinish relies
            // on that listener to advance the queue.
            myCountDownTimer.start();
          }
        });

        try {
          // The notification ringtone plays once when the offer appears, regardless of snooze; any
          // failure, such as a null Ringtone, is ignored.
          Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          final Ringtone ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
          ringtone.play();

        } catch (Exception e) {
        }
      }
    } else {
      Console.w(TAG, "bundle == null");
    }
  }

  /**
   * Closes the dialog for a confirmation number and drops its waiting bundles, then also dismisses
   * Global.alertDialog whatever its number; all exceptions are swallowed.
   */
  public static void dismissJobAlert(final String confirmationNumber) {
    try{
      CustomDialog.CustomDialogInterface dialogInterface = INTERFACES.get(confirmationNumber);
      if (dialogInterface != null) {
        dialogInterface.dismiss();
      }
      Bundle queuedBundle;
      //find alerts in queue and dismiss them from the queue with matching confirmation numbers
      if(jobQueue!=null){
        Iterator<Bundle> iterator = jobQueue.iterator();
        while(iterator.hasNext()){
          queuedBundle = iterator.next();
          if(queuedBundle!=null){
            final Ride ride = (Ride) queuedBundle.getSerializable("EXTRA_RIDE");
            // String.matches treats the argument as a regular expression that must match the whole
            // confirmation number; "AB12" matches only "AB12" because it has no special
            // characters.
            if(ride.getConfirmationNumber().matches(confirmationNumber)){
              iterator.remove();
            }
          }
        }
      }

      // dismissing any open alert dialogs
      if (Global.alertDialog != null) {
        Global.alertDialog.dismiss();
      }

    }catch(Exception e){
    }

  }

  /**
   * Called on every tick, so a beep still playing is stopped before starting again.
   */
  private static void playSound(Context context) {
    if (mMediaPlayer == null) {
      mMediaPlayer = MediaPlayer.create(context, R.raw.beep);
    } else {
      try {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
        }
      } catch (Exception e) {
      }
    }

    // MediaPlayer.create returns null when it fails, so this retries creation once before start.
    if (mMediaPlayer == null) {
      mMediaPlayer = MediaPlayer.create(context, R.raw.beep);
    }
    mMediaPlayer.start();
  }

  /**
   * Releasing and nulling the player makes playSound create a new one next time; errors from a
   * player in a bad state are ignored.
   */
  private static void stopSound() {
    if (mMediaPlayer != null) {
      try {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
        }
        mMediaPlayer.release();
      } catch (Exception e) {
      }
      mMediaPlayer = null;
    }
  }

  boolean isShowing;

}
