/*
 * Tests the payment library's cash, check and ACH fragments, each placed in a bare
 * FragmentActivity. The pay helper clicks the pay button and then drains the main looper, so the
 * fragment's reaction can be checked right away. A payment that is accepted finishes the host with
 * RESULT_OK and a TransactionResponse extra. A refused one leaves the host open and shows a toast.
 */
package com.talvilin.library.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvilin.sdk.classes.CurrencyAmount;
import com.talvilin.sdk.classes.TransactionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentLibraryTest {

	/** A host as the README shows it: an activity whose R.id.container holds the fragment. */
	public static class HostActivity extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			// The fragment is added to this id, so the two must match.
			container.setId(R.id.container);
			setContentView(container);
		}
	}

	private HostActivity host(Fragment fragment) {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// commitNow adds the fragment at once, so its views can be found as soon as this method
		// returns.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
		return activity;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void pay(Activity activity) {
		activity.findViewById(R.id.payment_library_pay).performClick();
		// Runs the work queued on the main thread, so the finish, the result or the toast can be
		// seen when pay returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cashShowsChangeAndTheGatewayAnswerReachesTheHost() {
		HostActivity activity = host(CashFragment.newInstance(new CurrencyAmount("10.00"), "INV-1"));
		// The entry is read as cents: 1500 is $15.00, and $15.00 − $10.00 gives the $5.00 of
		// change.
		type(activity, R.id.payment_library_cash_tendered, "1500");
		assertEquals("$5.00", ((TextView) activity.findViewById(R.id.payment_library_cash_change)).getText().toString());

		pay(activity);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		TransactionResponse response = shadowOf(activity).getResultIntent()
				.getParcelableExtra(PaymentLibraryConstants.TRANSACTION_RESPONSE);
		// The result is RESULT_OK even though the status is declined, which shows the gateway's
		// answer reaches the host unchanged.
		assertEquals(TransactionResponse.STATUS_DECLINED, response.getStatus());
	}

	@Test
	public void cashBelowTheTotalIsRefused() {
		HostActivity activity = host(CashFragment.newInstance(new CurrencyAmount("10.00"), "INV-2"));
		type(activity, R.id.payment_library_cash_tendered, "999");
		// 999 is $9.99, less than the $10.00 total, and the change shows $0.00 rather than a
		// negative amount.
		assertEquals("$0.00", ((TextView) activity.findViewById(R.id.payment_library_cash_change)).getText().toString());

		pay(activity);

		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.payment_library_invalid_cash_amount), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkWithoutNumberIsRefused() {
		HostActivity activity = host(CheckFragment.newInstance(new CurrencyAmount("20.00"), "INV-3"));
		// The first attempt has an empty check number and is refused. The same screen is then
		// accepted once 1001 is entered.
		pay(activity);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.payment_library_invalid_check_number), ShadowToast.getTextOfLatestToast());

		type(activity, R.id.payment_library_check_number, "1001");
		pay(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void achRoutingMustHaveNineCharacters() {
		HostActivity activity = host(AchFragment.newInstance(new CurrencyAmount("30.00"), "INV-4"));
		type(activity, R.id.payment_library_ach_name, "Pat Rider");
		// 12345678 has only eight characters, so it is refused. 021000021 below has nine and is
		// accepted.
		type(activity, R.id.payment_library_ach_routing, "12345678");
		type(activity, R.id.payment_library_ach_account, "000123456");
		pay(activity);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.payment_library_invalid_ach_routing), ShadowToast.getTextOfLatestToast());

		type(activity, R.id.payment_library_ach_routing, "021000021");
		pay(activity);
		assertTrue(activity.isFinishing());
	}
}
