/*
 * Drives the payment screens against the test server. A card ride's voucher leads to the card
 * screen, where a bad number is refused on the device and a good one is sent to the server and
 * declined. The receipt adds a tip to the charges and hands off to the card or signature screen,
 * and the invoice lists the charges. cardScreen, enterCard and shownAlert are package-visible
 * statics that take what they act on, so other DriverAppTest classes can call them too.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.CreditCardActivity;
import com.mivetix.tangodriver.activities.ReceiptActivity;
import com.mivetix.tangodriver.activities.SignatureCaptureActivity;
import com.mivetix.tangodriver.activities.ViewInvoiceActivity;
import com.mivetix.tangodriver.activities.VoucherActivity;
import com.mivetix.tangodriver.models.Ride;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PaymentScreensTest extends DriverAppTest {
	/**
	 * Charges in name-to-amount form. The receipt test expects the empty Tolls entry to be left
	 * out of the table, and Total to be shown in the total field rather than listed as a row.
	 */
	static final String VOUCHER = "{\"Base Fare\":\"65.00\",\"Tolls\":\"\",\"Parking\":\"12.50\",\"Subtotal\":\"77.50\",\"Total\":\"77.50\"}";

	/** The data file's ride paid by a card that is not on file. */
	static final String CARD = "100234";

	/** The card ride, just picked up, is dropped off and its charges set in the voucher: the card screen opens. */
	static Activity cardScreen(DriverAppTest test) throws Exception {
		// The server's copy of the ride is made the driver's (1001) and picked up before logIn, so
		// the list loads it with a Dropped Off button.
		server.ride(CARD).put("driver_id", 1001).put("status", "MadePickup");
		test.waitForButton(test.logIn(), CARD, "Dropped Off").performClick();
		VoucherActivity voucher = test.waitFor(VoucherActivity.class);
		((EditText) voucher.findViewById(R.id.editComments)).setText("Two bags");
		voucher.findViewById(R.id.buttonSubmit).performClick();
		// Submitting the voucher asks for confirmation, and the alert's positive button goes on to
		// the card screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return test.waitFor(CreditCardActivity.class);
	}

	private Activity receipt(Ride ride) {
		logIn();
		return host.start(new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
				.putExtra("EXTRA_VOUCHER", VOUCHER).putExtra("EXTRA_RIDE", ride));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void enterCard(Activity card, String... fields) {
		// The form is the first child of the layer view, and values fill its children in order.
		// The tests pass them as number, expiry, security code and postal code.
		ViewGroup form = (ViewGroup) ((ViewGroup) card.findViewById(R.id.layer)).getChildAt(0);
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.getChildAt(i)).setText(fields[i]);
		}
		card.findViewById(R.id.buttonAuthorize).performClick();
	}

	@Test
	public void receiptWithTipGoesToTheCardScreen() {
		Activity receipt = receipt(new Ride(server.ride(CARD)));
		List<String> rows = new ArrayList<>();
		ViewGroup table = (ViewGroup) receipt.findViewById(R.id.gridView);
		for (int i = 0; i < table.getChildCount(); i++) {
			if (table.getChildAt(i) instanceof TableRow) {
				TableRow row = (TableRow) table.getChildAt(i);
				rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
			}
		}
		assertEquals(Arrays.asList("Base Fare $65.00", "Parking $12.50", "Subtotal $77.50"), rows);
		// The expected values fit a 15% tip on the 77.50 subtotal: 11.625 shown as $11.63, and
		// 77.50 + 11.63 = $89.13.
		assertEquals("$11.63", text(receipt, R.id.textTipAmount));
		assertEquals("$89.13", text(receipt, R.id.textTotal));
		// Child 2 of the picker is its plus control. After five clicks the tip is $15.50, which is
		// 20% of 77.50, and 77.50 + 15.50 = $93.00.
		View plus = ((ViewGroup) receipt.findViewById(R.id.numberPicker)).getChildAt(2);
		for (int i = 0; i < 5; i++) {
			plus.performClick();
		}
		assertEquals("$15.50", text(receipt, R.id.textTipAmount));
		assertEquals("$93.00", text(receipt, R.id.textTotal));

		receipt.findViewById(R.id.buttonSubmit).performClick();
		waitFor(CreditCardActivity.class);
	}

	@Test
	public void voucherOfACardRideGoesToTheCardScreenWhereTheCardIsCheckedAndDeclined() throws Exception {
		Activity card = cardScreen(this);
		// This number differs from the next one only in its last digit. It is refused at once,
		// with no authorization request reaching the server, so the alert can be read without
		// running the looper.
		enterCard(card, "4111 1111 1111 1112", "12/30", "123", "11215");
		assertEquals("Credit Card not valid", shownAlert());
		assertTrue(server.cardAuthorizations().isEmpty());

		enterCard(card, "4111 1111 1111 1111", "12/30", "123", "11215");
		assertTrue(host.runUntil(() -> "DECLINED".equals(shownAlert()), 10000));
		JSONObject asked = server.cardAuthorizations().get(0);
		assertEquals(CARD, asked.getString("confirmation_number"));
		assertEquals("Lee Park", asked.getString("name"));
		assertEquals("1111", asked.getString("card_last4"));
		// After the decline the driver stays on the card screen, no closeout is recorded and the
		// ride is still MadePickup.
		assertEquals(CreditCardActivity.class, host.current().getClass());
		assertNull(server.closeout(CARD));
		assertEquals("MadePickup", server.ride(CARD).getString("status"));
	}

	@Test
	public void chargesTypedOnADeviceSetToAnotherLocaleStayInDollars() throws Exception {
		server.ride(CARD).put("driver_id", 1001).put("status", "MadePickup");
		waitForButton(logIn(), CARD, "Dropped Off").performClick();
		VoucherActivity voucher = waitFor(VoucherActivity.class);
		ViewGroup charges = (ViewGroup) voucher.findViewById(R.id.charges_content);
		EditText tolls = null;
		for (int i = 0; i < charges.getChildCount(); i++) {
			if ("Tolls".equals(((TextView) charges.getChildAt(i).findViewById(R.id.text_display_name)).getText().toString())) {
				tolls = (EditText) charges.getChildAt(i).findViewById(R.id.edit_charge_value);
			}
		}
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// Digits are appended one at a time, as typing would add them. The expected $0.75
			// after 7 then 5 fits entry from the cents end, and it keeps a point even though the
			// German default uses a comma as decimal separator.
			tolls.append("7");
			tolls.append("5");
			assertEquals("$0.75", tolls.getText().toString());
		} finally {
			// The default locale is JVM-wide, so it is put back even when the assertion fails.
			Locale.setDefault(before);
		}
	}

	static String shownAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert exists or the latest one was dismissed, which lets runUntil
		// poll it until a server answer opens one.
		return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
	}

	@Test
	public void receiptOfAnInvoicedRideGoesToTheSignature() {
		Activity receipt = receipt(new Ride(server.ride("100231")));
		receipt.findViewById(R.id.buttonSubmit).performClick();
		Activity signature = waitFor(SignatureCaptureActivity.class);
		assertEquals("Tip: $11.63   Total: $89.13", text(signature, R.id.textSignatureAmount));
	}

	@Test
	public void invoiceShowsTheChargesInPriorityOrder() {
		// The response lists charges with priorities 2, 0 and 1. The expected rows come out as 0,
		// 1, 2, so the screen orders them by Priority and not by response order.
		Activity invoice = host.start(new Intent(RuntimeEnvironment.getApplication(), ViewInvoiceActivity.class)
				.putExtra("chargesResponse", "{\"Result\":{\"Status\":true,\"Message\":\"\"},\"Data\":["
						+ charge("Tolls", "6.50", 2) + "," + charge("Base Fare", "65.00", 0) + "," + charge("Parking", "12.00", 1) + "]}"));
		ViewGroup charges = (ViewGroup) invoice.findViewById(R.id.charges_container_LL);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < charges.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) charges.getChildAt(i);
			rows.add(((TextView) row.getChildAt(0)).getText() + "" + ((TextView) row.getChildAt(1)).getText());
		}
		assertEquals(Arrays.asList("Base Fare:   $65.00", "Parking:   $12.00", "Tolls:   $6.50"), rows);
	}

	private static String charge(String name, String amount, int priority) {
		return "{\"ConfirmationNumber\":\"100231\",\"CompanyID\":\"184\",\"ChargeName\":\"" + name + "\",\"OldChargeName\":\"" + name
				+ "\",\"ChargeID\":\"" + (priority + 1) + "\",\"Amount\":\"" + amount + "\",\"Priority\":\"" + priority + "\",\"Currency\":\"USD\"}";
	}
}
