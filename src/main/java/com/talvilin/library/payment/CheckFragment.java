/*
 * Collects a check number and driver's license state and number for a Command.CHECK_SALE request,
 * then hands the request to ProcessFragment. newInstance stores the request in the fragment
 * arguments, onCreate restores it, and onViewCreated binds the fields and shows the total. The pay
 * button validates, builds a CheckData from the fields, attaches it to mRequest, and adds
 * ProcessFragment to the container.
 */
package com.talvilin.library.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvilin.sdk.classes.CheckData;
import com.talvilin.sdk.classes.CurrencyAmount;
import com.talvilin.sdk.classes.TransactionRequest;
import com.talvilin.sdk.enums.Command;

public class CheckFragment extends Fragment {

    private static final String EXTRA_REQUEST = "extraRequest";

    /**
     * Builds a fresh request with the check-sale command, so it always passes the command check in
     * the factory it delegates to.
     */
    public static final CheckFragment newInstance(CurrencyAmount total, String invoice) {
        TransactionRequest request = new TransactionRequest();
        request.setCommand(Command.CHECK_SALE);
        request.setTotal(total);
        request.setInvoice(invoice);
        return newInstance(request);
    }

    /**
     * Any other command throws IllegalArgumentException. The request is parcelled into the
     * arguments so onCreate can restore it.
     */
    public static final CheckFragment newInstance(TransactionRequest request) {
        if (request.getCommand() != Command.CHECK_SALE) {
            throw new IllegalArgumentException("Command for transaction request must be Command.CHECK_SALE: " +
                request.getCommand().toString());
        }

        CheckFragment fragment = new CheckFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    private TransactionRequest mRequest;
    private TextView mTotal;
    private EditText mNumber;
    private EditText mState;
    private EditText mId;
    private Button mSend;

    public CheckFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequest = getArguments().getParcelable(EXTRA_REQUEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_library_fragment_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotal = (TextView) view.findViewById(R.id.total);
        mNumber = (EditText) view.findViewById(R.id.payment_library_check_number);
        mState = (EditText) view.findViewById(R.id.payment_library_check_license_state);
        mId = (EditText) view.findViewById(R.id.payment_library_check_license_number);
        mSend = (Button) view.findViewById(R.id.payment_library_pay);

        mTotal.setText(mRequest.getTotal().toCurrencyString());

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTransaction();
            }
        });
    }

    private void sendTransaction() {
        if (isInputValid()) {
            CheckData checkData = new CheckData();
            // The check number is parsed as an int. The license state and number are copied as
            // typed and may be empty, because isInputValid does not look at them.
            checkData.setCheckNumber(Integer.parseInt(mNumber.getText().toString()));
            checkData.setDriversLicenseState(mState.getText().toString());
            checkData.setDriversLicenseNumber(mId.getText().toString());
            mRequest.setCheckData(checkData);

            // As in the other payment fragments, add keeps this fragment in the container beneath
            // ProcessFragment.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ProcessFragment.newInstance(mRequest))
                    .commit();
        }
    }

    /**
     * Only the check number is required; an empty field shows a toast and stops the send.
     */
    private boolean isInputValid() {
        boolean isValid = false;

        if (mNumber.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.payment_library_invalid_check_number), Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }
}
