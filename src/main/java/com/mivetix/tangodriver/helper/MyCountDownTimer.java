package com.mivetix.tangodriver.helper;

/**
 * This class provides the same functionality as CountDownTimer
 * but for an arbitrary time length.
 */
public abstract class MyCountDownTimer {
	private boolean mDead;
	private int mTimeout;
	private int mSleepInterval;
	
	private static final String TAG = "My Count Down Timer";
	
	/**
	 * Call this method to start the count down.
	 */
	public final void start() {
		// With no time left there is no thread and no tick: onFinish runs at once on the calling
		// thread.
		if(mTimeout <= 0) {
			onFinish();
		} else {
			// The counter runs from timeout-1 down to 0, giving exactly timeout ticks: a timeout
			// of 3 ticks 2, 1, 0 and then finishes.
			final int timeout = mTimeout - 1;
			new Thread() {
				@Override public void run() {
					for(int counter = timeout; counter >= 0; counter--) {
						if(mDead) {
							return;
						}
						if(mSleepInterval > 0) {
							try {
								Thread.sleep(mSleepInterval);
							} catch(Exception e) {
							}
						}
						
                        final int secondsUntilFinished = counter;
                        UIThreadProvider.postAction(new Runnable() {
                        	public void run() {
                        		// Checked again on the UI thread, since cancel() may come after
                        		// this tick was posted.
                        		if (!mDead)
                        			onTick(secondsUntilFinished);
                        	}
                        });
					}
					UIThreadProvider.postAction(new Runnable() {
						public void run() {
		            		if (!mDead)
		            			onFinish();
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Cancel the count down.
	 */
	public final void cancel() {
		mDead = true;
	}

	public abstract void onTick(int secondsUntilFinished);
	public abstract void onFinish();
	
	/**
	 * Creates the CountDownTimer object.
	 * 
	 * @param timeout
	 * How much time to count down.
	 * 
	 * @param sleepInterval
	 * The amount of time to sleep between ticks.
	 */
	public MyCountDownTimer(int timeout, int sleepInterval) {
		mTimeout = timeout;
		mSleepInterval = sleepInterval < 0 ? 0 : sleepInterval;
 	}
}
