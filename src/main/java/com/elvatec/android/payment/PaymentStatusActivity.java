/*
 * Shows the result of a PayU payment and sends the user on from there. onCreate reads the order's
 * serialized objects and the status code from the intent extras. initializeLayout and
 * enableActionBar then pick the panel and the title from that status code. Each click handler
 * finishes this screen first. Then it either opens the orders list or reopens the place-order
 * screen with the same objects, as cash on delivery or as a PayU retry. Amplitude sessions are
 * opened in onResume and closed in onPause.
 */
package com.elvatec.android.payment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.buy.MyOdersActivity;
import com.elvatec.android.buy.PlaceOrderActivity;
import com.elvatec.android.parsingobjects.Address;
import com.elvatec.android.parsingobjects.Merchant;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparsing.R;

public class PaymentStatusActivity extends Activity implements View.OnClickListener {

    /**
     * When statusCode matches a known constant, exactly one of these panels is visible. For any
     * other code, initializeLayout changes the visibility of neither.
     */
    LinearLayout viewSuccess, viewFailure;
    TextView txtSuccessHere, txtFailure2, txtFailure3, txtFailureCOD;
    Button btnContinueShopping, btnTryAgain;
    private Address addressObj = null;
    private User userObj = null;
    private Pin pinObj = null;
    private Merchant merchantObj = null;
    public String statusCode;
    /**
     * Stays 0 unless the extras carry it. The try-again path sends it back unchanged, while the
     * cash-on-delivery path sends 0 in its place.
     */
    private int placedOrderId = 0;
    private int selectedSizeId = 0;
    private String paymentType;

    /**
     * Initalizing action bar
     */
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_status);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each object starts as a fresh empty instance and is replaced only when its key is
            // present. A bundle without, say, "pinObj" still yields a Pin to pass on later.
            addressObj = new Address();
            if (bundle.containsKey("addressObj")) {
                addressObj = (Address) bundle.getSerializable("addressObj");
            }

            userObj = new User();
            if (bundle.containsKey("userObj")) {
                userObj = (User) bundle.getSerializable("userObj");
            }

            pinObj = new Pin();
            if (bundle.containsKey("pinObj")) {
                pinObj = (Pin) bundle.getSerializable("pinObj");
            }

            merchantObj = new Merchant();
            if (bundle.containsKey("merchantObj")) {
                merchantObj = (Merchant) bundle.getSerializable("merchantObj");
            }

            if (bundle.containsKey("paymentType")) {
                paymentType = bundle.getString("paymentType");
            }

            if (bundle.containsKey("statusCode")) {
                statusCode = bundle.getString("statusCode");
            }

            if (bundle.containsKey("placedOrderId")) {
                placedOrderId = bundle.getInt("placedOrderId");
            }
            // Read without a containsKey check, so a missing key gives 0, the same as the field's
            // default.
            selectedSizeId = bundle.getInt("selectedSizeId");
        }

        initializeLayout();
        enableActionBar(true);
    }

    private void initializeLayout() {
        viewSuccess = (LinearLayout) findViewById(R.id.viewSuccess);
        viewFailure = (LinearLayout) findViewById(R.id.viewFailure);

        txtSuccessHere = (TextView) findViewById(R.id.txtSuccessHere);
        // The underline adds to the existing paint flags, so the text's other flags are kept while
        // it looks like a link.
        txtSuccessHere.setPaintFlags(txtSuccessHere.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSuccessHere.setOnClickListener(this);

        txtFailure2 = (TextView) findViewById(R.id.txtFailure2);
        txtFailure3 = (TextView) findViewById(R.id.txtFailure3);
        txtFailureCOD = (TextView) findViewById(R.id.txtFailureCOD);

        btnContinueShopping = (Button) findViewById(R.id.btnContinueShopping);
        btnContinueShopping.setOnClickListener(this);

        btnTryAgain = (Button) findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(this);

        // Success shows only the success panel. Failure shows the failure panel and then decides
        // which failure texts appear.
        if (statusCode.equals(ElvatecSettings.PAYU_SUCCESS)) {
            viewFailure.setVisibility(View.GONE);
            viewSuccess.setVisibility(View.VISIBLE);
        } else if (statusCode.equals(ElvatecSettings.PAYU_FAILURE)) {
            viewSuccess.setVisibility(View.GONE);
            viewFailure.setVisibility(View.VISIBLE);

            // The COD link is wired before its visibility is decided, so it is ready whenever the
            // merchant check below reveals it.
            txtFailureCOD.setPaintFlags(txtFailureCOD.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txtFailureCOD.setOnClickListener(this);

            // All three cash-on-delivery texts are hidden first. They come back only for a
            // non-null merchant whose isOnline_payment_only() is false, so a null merchant leaves
            // them hidden.
            txtFailure2.setVisibility(View.GONE);
            txtFailure3.setVisibility(View.GONE);
            txtFailureCOD.setVisibility(View.GONE);
            if (merchantObj != null && !merchantObj.isOnline_payment_only()) {    // if store supports COD
                txtFailure2.setVisibility(View.VISIBLE);
                txtFailure3.setVisibility(View.VISIBLE);
                txtFailureCOD.setVisibility(View.VISIBLE);
            }
        }
    }

    private void enableActionBar(boolean showLogo) {
        if (showLogo) {
            actionBar = getActionBar();

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.back);
        }

        // The title comes from the same status-code comparison as the panels. An unmatched code
        // keeps whatever title the action bar already had.
        if (statusCode.equals(ElvatecSettings.PAYU_SUCCESS)) {
            actionBar.setTitle(R.string.heading_payment_success);
        } else if (statusCode.equals(ElvatecSettings.PAYU_FAILURE)) {
            actionBar.setTitle(R.string.heading_payment_failure);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon, shown as a back arrow, behaves exactly like the back key.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtSuccessHere:
                // Finishing before starting the orders list takes this result screen off the back
                // stack, so going back from the list does not return here.
                finish();
                Intent myorders = new Intent(this, MyOdersActivity.class);
                startActivity(myorders);
                break;

            case R.id.btnContinueShopping:
                finish();
                break;

            case R.id.txtFailureCOD:
                // Cash-on-delivery retry: the payment type is forced to COD and placedOrderId is
                // sent as 0, not as the stored id.
                finish();
                // Navigate to place order page
                Intent placeorder = new Intent(this, PlaceOrderActivity.class);
                placeorder.putExtra("userObj", userObj);
                placeorder.putExtra("addressObj", addressObj);
                placeorder.putExtra("pinObj", pinObj);
                placeorder.putExtra("merchantObj", merchantObj);
                placeorder.putExtra("paymentType", ElvatecSettings.PAYMENT_COD);
                placeorder.putExtra("placedOrderId", 0);
                placeorder.putExtra("selectedSizeId", selectedSizeId);
                startActivity(placeorder);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.btnTryAgain:
                // PayU retry: the stored placedOrderId and the PayU type go back to the
                // place-order screen with the same user, address, pin, merchant and size.
                finish();
                // Navigate to place order page
                Intent _placeorder = new Intent(this, PlaceOrderActivity.class);
                _placeorder.putExtra("userObj", userObj);
                _placeorder.putExtra("addressObj", addressObj);
                _placeorder.putExtra("pinObj", pinObj);
                _placeorder.putExtra("merchantObj", merchantObj);
                _placeorder.putExtra("paymentType", ElvatecSettings.PAYMENT_PAYU);
                _placeorder.putExtra("placedOrderId", placedOrderId);
                _placeorder.putExtra("selectedSizeId", selectedSizeId);
                startActivity(_placeorder);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen and does not go through the superclass handling.
        finish();
    }

    /**
     * When activity resumes, this method starts an Amplitude session
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with endSession in onPause, so each session covers one stretch of time in the
        // foreground.
        Amplitude.startSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        Amplitude.endSession();
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
