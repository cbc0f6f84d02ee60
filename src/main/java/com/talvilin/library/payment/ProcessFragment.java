package com.talvilin.library.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvilin.sdk.GatewayException;
import com.talvilin.sdk.PaymentGateway;
import com.talvilin.sdk.classes.TransactionRequest;

/**
 * Sends the request through the payment gateway and ends the host activity with the outcome:
 * RESULT_OK with the response under TRANSACTION_RESPONSE, or RESULT_CANCELED with the exception
 * under GATEWAY_EXCEPTION.
 */
public class ProcessFragment extends Fragment {

    public static final ProcessFragment newInstance(TransactionRequest request) {
        ProcessFragment fragment = new ProcessFragment();
        Bundle args = new Bundle();
        args.putParcelable(PaymentLibraryConstants.TRANSACTION_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    public ProcessFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransactionRequest request = getArguments().getParcelable(PaymentLibraryConstants.TRANSACTION_REQUEST);
        PaymentGateway gateway = new PaymentGateway(PaymentLibraryConstants.SOURCE_KEY,
                PaymentLibraryConstants.SOURCE_PIN, PaymentLibraryConstants.SANDBOX_MODE);

        // The gateway answers at once, so the call runs here on the main thread.
        Intent result = new Intent();
        int resultCode;
        try {
            result.putExtra(PaymentLibraryConstants.TRANSACTION_RESPONSE, gateway.processTransaction(request));
            resultCode = Activity.RESULT_OK;
        } catch (GatewayException e) {
            result.putExtra(PaymentLibraryConstants.GATEWAY_EXCEPTION, e);
            resultCode = Activity.RESULT_CANCELED;
        }

        getActivity().setResult(resultCode, result);
        getActivity().finish();
    }
}
