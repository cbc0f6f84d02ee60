/*
 * Shows a read-only list of invoice charges that arrive as a JSON string extra. onCreate parses
 * the "Data" array into InvoiceCharge models and indexes them by priority. It then walks the
 * priorities upward from zero and adds one row per charge, built by drawChargeView, to the charges
 * container. The back key and the action-bar home button both close the screen with the same fade
 * it opened with.
 */
package com.mivetix.tangodriver.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.InvoiceCharge;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewInvoiceActivity extends SherlockActivityWrapper {
  private final static String TAG = "ViewInvoiceActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_viewinvoice);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    Global.visibleContext = this;
    getSupportActionBar().setBackgroundDrawable(
        getResources().getDrawable(R.color.orange));
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(
        Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.app_name)
            + "</font>"));

    getSupportActionBar().setDisplayUseLogoEnabled(true);

    LinearLayout chargesTopLevelLL = (LinearLayout) findViewById(R.id.charges_container_LL);
    Bundle extras = getIntent().getExtras();

    // With no extras, rawInfo stays empty, so the JSON parse below fails, the catch swallows it
    // and no rows are drawn.
    String rawInfo = "";

    if (extras != null) {
      rawInfo = extras.getString("chargesResponse");

      Console.wtf(TAG, "onCreate rawresponse = " + rawInfo);
    }

    // Starts at 0, so a negative priority never raises it and is never reached by the drawing
    // loop, which also starts at 0.
    int highestPriority = 0;
    HashMap<Integer, InvoiceCharge> chargesMap = new HashMap<Integer, InvoiceCharge>();

    try {
      JSONObject data = new JSONObject(rawInfo);

      JSONArray charges = data.getJSONArray("Data");
      Console.wtf(TAG, "onCreate charges = " + charges.toString());

      int length = charges.length();
      ArrayList<InvoiceCharge> chargesCollection = new ArrayList<InvoiceCharge>(
          length);

      for (int index = 0; index < length; index++) {
        JSONObject object = charges.getJSONObject(index);

        InvoiceCharge model = new InvoiceCharge(object);
        chargesCollection.add(model);
        // Keyed by priority: when two charges share a priority, the later one replaces the
        // earlier, so only one row is drawn for it.
        chargesMap.put(model.getmChargePriority(), model);

        if (model.getmChargePriority() > highestPriority) {
          highestPriority = model.getmChargePriority();
        }

        Console.wtf(TAG, "onCreate adding: " + model.toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Draws rows in ascending priority whatever the JSON order: for priorities 2, 0 and 5,
    // highestPriority is 5, rows are added for 0, 2 and 5, and 1, 3 and 4 are skipped.
    for (int i = 0; i <= highestPriority; i++) {
      if (chargesMap.containsKey(i) == true) {
        InvoiceCharge charge = chargesMap.get(i);
        LinearLayout chargeView = drawChargeView(this, charge);
        chargesTopLevelLL.addView(chargeView);
      }
    }

    chargesTopLevelLL.setGravity(Gravity.CENTER);
    chargesTopLevelLL.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
    chargesTopLevelLL.setVerticalGravity(Gravity.CENTER_VERTICAL);

    final ViewGroup contentView = (ViewGroup) getWindow().getDecorView();
    // Applied to the whole window after every charge row has been added, so the new rows are
    // included.
    Utils.setFontAllView(contentView);

  }

  /**
   * Builds one horizontal row with the charge name plus a colon and the amount after a dollar
   * sign, both in white; the value string is shown as the model supplies it.
   */
  private LinearLayout drawChargeView(Context context, InvoiceCharge charge) {
    LinearLayout chargeLayout = new LinearLayout(context);
    LinearLayout.LayoutParams chargeLayoutLayoutParams = new LinearLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.FILL_PARENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

    // Padding is in pixels, so each row sits 8 px below the one before.
    chargeLayout.setPadding(0, 8, 0, 0);
    chargeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    chargeLayout.setLayoutParams(chargeLayoutLayoutParams);
    chargeLayout.setOrientation(LinearLayout.HORIZONTAL);

    TextView chargeNameTV = new TextView(context);
    chargeNameTV.setText(charge.getmChargeName() + ":  ");
    chargeNameTV.setLayoutParams(new ViewGroup.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    chargeNameTV.setTextColor(context.getResources().getColor(R.color.white));
    chargeNameTV.setTextSize(19);

    TextView chargeAmountTV = new TextView(context);
    chargeAmountTV.setText(" $" + charge.getmChargeValueString());
    chargeAmountTV.setLayoutParams(new ViewGroup.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    chargeAmountTV.setTextColor(context.getResources().getColor(R.color.white));
    chargeAmountTV.setTextSize(18);

    chargeLayout.addView(chargeNameTV);
    chargeLayout.addView(chargeAmountTV);

    return chargeLayout;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // The up arrow closes the screen instead of navigating to a parent, with the same fade as the
    // back key.
    case android.R.id.home:
      finish();
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      break;
    default:
      break;
    }

    return super.onOptionsItemSelected(item);
  }
}
