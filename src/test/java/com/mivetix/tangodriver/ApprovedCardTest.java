/*
 * Runs the card payment path end to end against a stub dispatch server that approves every card.
 * The test enters a card on the payment screen and waits for the signature screen. It then checks
 * what the server recorded for the authorization, closeout and route, signs and submits, and
 * checks that the signature reached the server.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.activities.SignatureCaptureActivity;
import com.mivetix.tangodriver.stubserver.DispatchServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Map;

/** Against a server whose billing approves every card: the approved card closes the ride out, then the signature. */
public class ApprovedCardTest extends DriverAppTest {

	/** Hides DriverAppTest.startServer, so only this server starts. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Overriding authorizeCard to return true approves every card, whatever details are
		// entered.
		server = new DispatchServer(new File(DispatchServer.DEFAULT_DATA)) {
			@Override
			protected boolean authorizeCard(JSONObject ride, Map<String, String> card) {
				return true;
			}
		};
		server.start();
		server.useForApp();
	}

	@Test
	public void approvedCardClosesTheRideOutAndGoesOnToTheSignature() throws Exception {
		PaymentScreensTest.enterCard(PaymentScreensTest.cardScreen(this), "4111 1111 1111 1111", "12/30", "123", "11215");
		// Reaching the signature screen shows that the closeout went through with the approved
		// card.
		Activity signature = waitFor(SignatureCaptureActivity.class);
		assertEquals("APPROVED", server.cardAuthorizations().get(0).getString("result"));
		assertEquals("Two bags", server.closeout(PaymentScreensTest.CARD).getString("Comments"));
		assertEquals("78.00", server.closeout(PaymentScreensTest.CARD).getString("total"));
		assertNotNull(server.route(PaymentScreensTest.CARD));
		// Matches the text SignatureCaptureActivity builds, including its two spaces.
		assertEquals("Conf #  100234", ((TextView) signature.findViewById(R.id.textSignatureConfirmation)).getText().toString());
		// The frame's first child is the SignatureView added in onCreate. Submit is refused until
		// a stroke is finished on it.
		CloseoutTest.sign(((ViewGroup) signature.findViewById(R.id.signatureFrame)).getChildAt(0));
		signature.findViewById(R.id.buttonSignatureSubmit).performClick();
		// Waiting for the rides list gives the upload time to finish before the server is checked.
		waitFor(RidesListActivity.class);
		assertNotNull(server.signature(PaymentScreensTest.CARD));
	}
}
