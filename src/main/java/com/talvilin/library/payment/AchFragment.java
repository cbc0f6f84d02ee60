/*
 * Collects an ACH account holder name, routing number and account number for a Command.CHECK_ACH
 * request, then hands that request to ProcessFragment. A newInstance factory stores the request in
 * the fragment arguments, and onCreate reads it back into mRequest. onViewCreated binds the views
 * and shows the total. The pay button runs validation, then writes the check data and holder name
 * into mRequest before handing it on. The views are bound only in onViewCreated, so
 * sendTransaction depends on that having run first.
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

public class AchFragment extends Fragment {

    private static final String EXTRA_REQUEST = "extraRequest";

    /**
     * Builds a fresh request with the ACH command, so it always passes the command check in the
     * factory it delegates to.
     */
    public static final AchFragment newInstance(CurrencyAmount total, String invoice) {
        TransactionRequest request = new TransactionRequest();
        request.setCommand(Command.CHECK_ACH);
        request.setTotal(total);
        request.setInvoice(invoice);
        return newInstance(request);
    }

    /**
     * Any other command throws IllegalArgumentException. The request is kept as a Parcelable in
     * the arguments bundle so it comes back when the system recreates the fragment through the
     * public no-argument constructor.
     */
    public static final AchFragment newInstance(TransactionRequest request) {
        if (request.getCommand() != Command.CHECK_ACH) {
            throw new IllegalArgumentException("Command for transaction request must be Command.CHECK_ACH: " +
                request.getCommand().toString());
        }

        AchFragment fragment = new AchFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    private TransactionRequest mRequest;
    private TextView mTotal;
    private EditText mName;
    private EditText mRouting;
    private EditText mAccount;
    private Button mSend;

    public AchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the request that newInstance stored; every later step reads and updates this
        // one object.
        mRequest = getArguments().getParcelable(EXTRA_REQUEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_library_fragment_ach, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotal = (TextView) view.findViewById(R.id.total);
        mName = (EditText) view.findViewById(R.id.payment_library_ach_name);
        mRouting = (EditText) view.findViewById(R.id.payment_library_ach_routing);
        mAccount = (EditText) view.findViewById(R.id.payment_library_ach_account);
        mSend = (Button) view.findViewById(R.id.payment_library_pay);

        // Shows the total that was set on the request before the fragment was created.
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
            // Only reached once all three fields pass isInputValid. The entered strings go into
            // the request as typed, with no trimming.
            CheckData checkData = new CheckData();
            checkData.setRouting(mRouting.getText().toString());
            checkData.setAccount(mAccount.getText().toString());
            mRequest.setCheckData(checkData);
            mRequest.setAccountHolder(mName.getText().toString());

            // add rather than replace leaves this fragment attached in the same container beneath
            // ProcessFragment, and no back stack entry is recorded.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ProcessFragment.newInstance(mRequest))
                    .commit();
        }
    }

    /**
     * Checks the fields in the order name, routing, account, and toasts only the first failure.
     * For example, an 8-character routing number with an empty account field reports just the
     * routing error. The routing number must be exactly 9 characters; the other two fields only
     * need to be non-empty.
     */
    private boolean isInputValid() {
        boolean isValid = false;

        if (mName.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.payment_library_invalid_ach_name), Toast.LENGTH_SHORT).show();
        } else if (mRouting.length() != 9) {
            Toast.makeText(getActivity(), getString(R.string.payment_library_invalid_ach_routing), Toast.LENGTH_SHORT).show();
        } else if (mAccount.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.payment_library_invalid_ach_account), Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }
}
