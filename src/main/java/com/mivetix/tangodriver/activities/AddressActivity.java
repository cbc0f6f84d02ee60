/*
 * Lets the user look up an address by text and returns the chosen Address to the calling activity.
 * Edits to the text, the search button, the Enter key, focus and taps on the field all start a
 * SearchTask, and mCurrentTask records which task is the latest. Every delayed run and geocoder
 * callback compares mCurrentTask with its own task, so results of replaced queries are dropped.
 * Results land in mAddresses, which resetAdapter wraps in a new DropDownAdapter before the
 * drop-down is shown. Tapping a row sets RESULT_OK with its Address and finishes; long-pressing a
 * row whose first line is cut off toasts its full text.
 */
package com.mivetix.tangodriver.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DriverHelper;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.GeocoderWrapper;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends SherlockActivityWrapper {
	/**
	 * Intent extra keys for the centre of the search; both are read with getDoubleExtra, so
	 * callers must put doubles.
	 */
	public static final String LATITUDE = "AddressActivity.LATITUDE";
	public static final String LONGITUDE = "AddressActivity.LONGITUDE";
	
	/**
	 * Maximum number of results asked of the geocoder for each query.
	 */
	private static final int LIMIT = 8;
	/**
	 * Delay in milliseconds before a typed query is sent; an edit inside this window replaces
	 * mCurrentTask, so the earlier query is never sent.
	 */
	private static final int WAITING_INTERVAL = 1000;
	
	static String TAG = "AddressActivity";
    private Context mContext;
    /**
     * Shared with each DropDownAdapter that resetAdapter creates; it is replaced by the result
     * list on success and cleared in place otherwise.
     */
    private List<Address> mAddresses = new ArrayList<Address>();
	/**
	 * Latest task, or null when no result may be applied; every SearchTask callback compares it
	 * with its own task by identity.
	 */
	private SearchTask mCurrentTask;
	private AutoCompleteTextView mSearchInput;
	private LayoutInflater mLayoutInflater;
	private double mLatitude;
	private double mLongitude;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutInflater = LayoutInflater.from(this);
		mContext = this;

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.back_header, null);
        ImageButton dismissButton = (ImageButton) mCustomView.findViewById(R.id.btn_list);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
		
		Intent intent = getIntent();
		// These fallback coordinates apply when the caller sends no extras; they become the centre
		// of the search box in sendSearchQuery.
		mLatitude = intent.getDoubleExtra(LATITUDE, 40.678765);
		mLongitude = intent.getDoubleExtra(LONGITUDE, -73.989974);

        setContentView(R.layout.activity_address);
		ImageButton buttonSearch = (ImageButton) findViewById(R.id.button_search);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable editable = mSearchInput.getText();
				runSearchTask(editable, false, true);
			}
		});

		// The search button's listener reads mSearchInput only when clicked, so assigning the
		// field after that listener is set still works.
		mSearchInput = (AutoCompleteTextView) findViewById(R.id.search_text);
		mSearchInput.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter runs a search, so one press searches once;
				// returning false leaves the key to the view's own handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					Editable editable = mSearchInput.getText();
					search(editable, false, true);
				}
				return false;
			}
		});
		
		mSearchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Clearing the task before each edit makes any pending delayed query or in-flight
				// callback for the old text ignore itself.
				mCurrentTask = null;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Typing waits WAITING_INTERVAL and never shows the 'Nothing found' toast; the
				// button and Enter key search at once and allow it.
				search(s, true, false);
			}
		});

		mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Editable editable = mSearchInput.getText();
					search(editable, false, false);
				}
			}
		});
		
		mSearchInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable editable = mSearchInput.getText();
				search(editable, false, false);
			}
		});

        Utils.setFontAllView((ViewGroup)getWindow().getDecorView());
	}

	private class SearchTask {
		private static final String TAG = "Search Task";
		private String mQuery;
		/**
		 * Holds this so the anonymous callbacks below can compare mCurrentTask with their own task
		 * rather than with themselves.
		 */
		private SearchTask mInstance;
		
		public SearchTask(String query) {
			mQuery = query;
			mInstance = this;
		}
		
		public void runTask(boolean wait, final boolean showSearchNotification) {
			// On the delayed path the check runs when the runnable fires, so a task replaced
			// during the wait sends nothing.
			if (wait) {
				UIThreadProvider.postActionDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mCurrentTask == mInstance) {
							sendSearchQuery(showSearchNotification);
						}
						
					}
				}, WAITING_INTERVAL);
			} else if (mCurrentTask == mInstance) {
				sendSearchQuery(showSearchNotification);
			}
		}
		
		private void sendSearchQuery(final boolean showSearchNotification) {
			
			double lat = mLatitude;
			double lng = mLongitude;
			// Half-width of the search box, in the same units as lat and lng; with the fallback
			// centre the latitude range is 40.178765 to 41.178765.
			double miles = .5;
			GeocoderWrapper.fromLocationName(mContext, mQuery, LIMIT,
					lat - miles, lng - miles, lat + miles, lng + miles,
					new GeocoderWrapper.GeocoderCallback() {

				private void onComplete() {
					resetAdapter();
					// The adapter is rebuilt first so the drop-down shows the new list; an empty
					// list leaves it hidden.
					if (mAddresses.size() != 0) {
						mSearchInput.showDropDown();
					}
				}
				
				@Override
				public void onReceive(List<Address> result) {
					if (mCurrentTask == mInstance) {
						// Clearing the task means any later callback for the same query is
						// ignored.
						mCurrentTask = null;
						mAddresses = result;
						onComplete();
					}
				}
				
				@Override
				public void onNotFound() {
					if (mCurrentTask == mInstance) {
						mCurrentTask = null;
						mAddresses.clear();
						onComplete();
						if (showSearchNotification) {
						    FormHelper.showShortToast(mContext, "Nothing found");
						}
					}
				}
				
				@Override
				public void onFailed(String msg) {
					if (mCurrentTask == mInstance) {
						mAddresses.clear();
						onComplete();
					}
				}
			});
		}
	}
	
	private void search(Editable editable, boolean wait, boolean showNotification) {
		Console.wtf(TAG, "search()");
		// The previous query's results are cleared and the drop-down closed before the new task
		// starts, so old rows do not show while it waits.
		mAddresses.clear();
		mSearchInput.dismissDropDown();
		
		resetAdapter();
		
		runSearchTask(editable, wait, showNotification);
	}
	
	private void runSearchTask(Editable editable, boolean wait, boolean showSearchNotification) {
		Console.wtf(TAG, "runSearchTask()");
		String query  = editable.toString();
		// An empty query only cancels the current task; no geocoder call is made and the cleared
		// list stays empty.
		if (query.length() == 0) {
            mCurrentTask = null;	
		} else {
			mCurrentTask = new SearchTask(query);
			mCurrentTask.runTask(wait, showSearchNotification);
		}
	}
	
	private void resetAdapter() {
		Console.wtf(TAG, "resetAdapter()");
		// Builds a new adapter every time instead of updating the old one; it wraps mAddresses
		// itself, so a later clear() empties it too.
		mSearchInput.setAdapter(new DropDownAdapter(mContext, mAddresses));            
	}

    private void onAddressSelected(Address address) {
    	Intent i = new Intent();
    	// The caller receives the Address under 'EXTRA_ADDRESS' in its activity result.
    	i.putExtra("EXTRA_ADDRESS", address);
    	setResult(Activity.RESULT_OK, i);
    	finish();
    }
    
    private static void setLongClick(final Context context, View view,
			final TextView textView) {
    	view.setOnLongClickListener(new View.OnLongClickListener() {
			private static final int TEXT_LINE = 0;

			@Override
			public boolean onLongClick(View v) {
				boolean result = false;
				Layout layout = textView.getLayout();
				if (layout != null && layout.getEllipsisCount(TEXT_LINE) > 0) {
					CharSequence addressText = textView.getText();
					FormHelper.showShortToast(context, addressText);
					result = true;
				}
				return result;
			}
		});
	}
    
    private class DropDownAdapter
	extends ArrayAdapter<Address> {
    	
		private List<Address> mItems;
		
		public DropDownAdapter(Context context, List<Address> items) {
			super(context, 0, items);
			// Refers to the same list object as mAddresses at construction, so getView reads
			// whatever that list holds.
			mItems = items;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Inflates a new row on each call and does not reuse the given view, then attaches
			// click and long-click handlers to it.
			View dropDownItemView = mLayoutInflater.inflate(R.layout.drop_down_item,
					null);
			TextView textView = (TextView) dropDownItemView.findViewById(R.id.text_view);
			final Address address = mItems.get(position);
			String formattedAddress = DriverHelper.formatAddress(address);
			textView.setText(formattedAddress);
			dropDownItemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAddressSelected(address);
				}
			});
			setLongClick(mContext, dropDownItemView, textView);
            Utils.setFontAllView((ViewGroup)dropDownItemView);
			return dropDownItemView;
		}
	}
    
}
