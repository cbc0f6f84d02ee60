package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.CreditCardActivity;
import com.mivetix.tangodriver.activities.SignatureCaptureActivity;
import com.mivetix.tangodriver.stubserver.DispatchServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** Against a server whose billing approves every card: the approved card goes on to the signature. */
public class ApprovedCardTest extends DriverAppTest {

	/** Hides DriverAppTest.startServer, so only this server starts. */
	@BeforeClass
	public static void startServer() throws Exception {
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
	public void approvedCardGoesOnToTheSignature() throws Exception {
		logIn();
		Activity card = host.start(new Intent(RuntimeEnvironment.getApplication(), CreditCardActivity.class)
				.putExtra("EXTRA_TIP", "$15.50").putExtra("EXTRA_TOTAL", "$93.00").putExtra("EXTRA_RIDE", PaymentScreensTest.cardRide()));
		PaymentScreensTest.enterCard(card, "4111 1111 1111 1111", "12/30", "123", "11215");
		Activity signature = waitFor(SignatureCaptureActivity.class);
		assertEquals("APPROVED", server.cardAuthorizations().get(0).getString("result"));
		assertEquals("Conf #  100250", ((TextView) signature.findViewById(R.id.textSignatureConfirmation)).getText().toString());
		assertFalse(signature.findViewById(R.id.textSignatureAmount).isShown());
	}
}
