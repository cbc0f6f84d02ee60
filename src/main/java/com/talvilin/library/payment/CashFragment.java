/*
 * Shows the sale total for a Command.CASH_SALE request, lets the user type the amount tendered,
 * and displays the change. A TextWatcher rewrites each edit to the tendered field into "0.00" form
 * and then calls calculateChange to refresh the change text. The pay button repeats the same
 * subtraction in isInputValid. If the tendered amount covers the total, it passes mRequest to
 * ProcessFragment as it is. The watcher reads mTendered directly, so it depends on onViewCreated
 * having bound that view.
 */
package com.talvilin.library.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvilin.sdk.classes.CurrencyAmount;
import com.talvilin.sdk.classes.TransactionRequest;
import com.talvilin.sdk.enums.Command;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CashFragment extends Fragment {

    private static final String EXTRA_REQUEST = "extraRequest";

    /**
     * Builds a fresh request with the cash command, so it always passes the command check in the
     * factory it delegates to.
     */
    public static final CashFragment newInstance(CurrencyAmount total, String invoice) {
        TransactionRequest request = new TransactionRequest();
        request.setCommand(Command.CASH_SALE);
        request.setTotal(total);
        request.setInvoice(invoice);
        return newInstance(request);
    }

    /**
     * Any other command throws IllegalArgumentException. The request travels as a Parcelable in
     * the arguments bundle and is restored in onCreate.
     */
    public static final CashFragment newInstance(TransactionRequest request) {
        if (request.getCommand() != Command.CASH_SALE) {
            throw new IllegalArgumentException("Command for transaction request must be Command.CASH_SALE: " +
                request.getCommand().toString());
        }

        CashFragment fragment = new CashFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    private TransactionRequest mRequest;
    private TextView mTotal;
    private EditText mTendered;
    private TextView mChange;
    private Button mSend;

    public CashFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequest = getArguments().getParcelable(EXTRA_REQUEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_library_fragment_cash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotal = (TextView) view.findViewById(R.id.total);
        mTendered = (EditText) view.findViewById(R.id.payment_library_cash_tendered);
        mChange = (TextView) view.findViewById(R.id.payment_library_cash_change);
        mSend = (Button) view.findViewById(R.id.payment_library_pay);

        mTotal.setText(mRequest.getTotal().toCurrencyString());
        // The watcher is attached before the cursor is moved, so it is live for every later edit.
        // The cursor starts at the end of whatever text the layout supplies.
        mTendered.addTextChangedListener(mDecimalFormattingTextWatcher);
        mTendered.setSelection(mTendered.length());

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTransaction();
            }
        });
    }

    /**
     * Treats the field as a right-to-left cents entry: digits shift in from the right, and the
     * decimal point is always put back two places from the end.
     */
    private TextWatcher mDecimalFormattingTextWatcher = new TextWatcher() {
        // MAX_DIGITS caps the cleaned string, counting any decimal point, because the cap is
        // applied before the point is removed.
        private static final int MAX_DIGITS = 10;
        private static final int DECIMAL_PLACES = 2;

        // Set while the watcher rewrites the text itself. setText fires the callbacks again, and
        // this flag makes that nested pass clear the flag instead of reformatting and recursing
        // without end.
        private boolean mIsCorrected;
        // The old length, replaced start, and old and new counts are captured in beforeTextChanged
        // so afterTextChanged can tell a single-character delete from other edits.
        private int mOldCount;
        private int mNewCount;
        private int mReplacedStart;
        private int mOldLength;
        // The selection is recorded before the edit; the cursor is later placed the same distance
        // from the end of the text.
        private int mSelectionIndex;
        private int mSelectionEnd;

        private final DecimalFormat mFormatter;

        {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');
            mFormatter = new DecimalFormat("0.00", dfs);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            if (!mIsCorrected) {
                mOldLength = charSequence.length();
                mReplacedStart = start;
                mOldCount = count;
                mNewCount = after;

                // Reads the selection only when mTendered is set.
                if (mTendered != null) {
                    mSelectionIndex = mTendered.getSelectionStart();
                    mSelectionEnd = mTendered.getSelectionEnd();
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mIsCorrected) {
                mIsCorrected = true;
                // Removing invalid characters
                StringBuilder sb = new StringBuilder(s.toString().replaceAll("[^\\d-.]", ""));
                int newLength = sb.length();

                // Handles a single character removed, with no text inserted and no selected range.
                // If that character was the decimal point, as in "12.34" (old length 5, start 2 =
                // 5 - 2 - 1), the point is already gone from the cleaned text. The digit before it
                // is then deleted as well, giving "134" and finally "1.34", so backspace over the
                // point removes the preceding digit.
                if (mNewCount == 0 && mOldCount == 1) {
                    if (mSelectionIndex == mSelectionEnd) {
                        // Handling the {remove} input event
                        if (mReplacedStart == mOldLength - DECIMAL_PLACES - 1) {
                            sb.deleteCharAt(mReplacedStart - 1);
                            newLength = sb.length();
                        }
                    }
                }

                // Handling too big character length
                if (newLength > MAX_DIGITS) {
                    // Drops leading characters so that only the rightmost MAX_DIGITS remain; for
                    // example, an 11-character string loses its first character.
                    sb.delete(0, newLength - MAX_DIGITS);
                }
                newLength = sb.length();

                // Remove decimal separator
                int decimalPointIndex = sb.indexOf(".");
                if (decimalPointIndex != -1) {
                    sb.deleteCharAt(decimalPointIndex);
                    newLength = sb.length();
                }

                // Padding zeroes if necessary
                for (int i = 0; i < DECIMAL_PLACES - newLength; i++) {
                    // Pads to at least DECIMAL_PLACES characters. An empty field becomes "00" and
                    // then ".00", which parses to 0 and formats as "0.00".
                    sb.insert(0, "0");
                }

                // Format the input as "0.00"
                sb.insert(sb.length() - DECIMAL_PLACES, ".");
                // Example: with "0.00" in the field and a 5 typed at the end, the cleaned "0.005"
                // loses its point to become "0005", then "00.05", and is written back as "0.05".
                // This setText re-enters the watcher, which only clears mIsCorrected.
                mTendered.setText(mFormatter.format(Double.parseDouble(sb.toString())));

                // Set the cursor to the correct position
                int cursorPosition = mTendered.getText().length() - (mOldLength - mSelectionEnd);
                // Keeps the cursor as far from the end as the old selection end was, so typing at
                // the end leaves the cursor at the end. A negative position is clamped to 0.
                mTendered.setSelection(cursorPosition < 0 ? 0 : cursorPosition);

                // Recalculate change when text is formatted
                calculateChange();
            }
            else {
                // This is the nested callback caused by setText above. Nothing is reformatted
                // here, so the next user edit is processed normally.
                mIsCorrected = false;
            }
        }
    };

    /**
     * Subtracts the request total from the tendered text. A shortfall shows new CurrencyAmount(0,
     * 2) instead of a negative change.
     */
    private void calculateChange() {
        CurrencyAmount tendered = new CurrencyAmount(mTendered.getText().toString());
        CurrencyAmount change = tendered.subtract(mRequest.getTotal());

        if (change.getAmount() < 0) {
            change = new CurrencyAmount(0, 2);
        }

        mChange.setText(change.toCurrencyString());
    }

    private void sendTransaction() {
        // The tendered amount only decides whether to send; it is not written into mRequest here.
        if (isInputValid()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ProcessFragment.newInstance(mRequest))
                    .commit();
        }
    }

    /**
     * Recomputes the same difference as calculateChange instead of reading the displayed change,
     * and toasts when the tendered amount is below the total. An exact amount is accepted.
     */
    private boolean isInputValid() {
        boolean isValid = false;

        CurrencyAmount tendered = new CurrencyAmount(mTendered.getText().toString());
        CurrencyAmount change = tendered.subtract(mRequest.getTotal());

        if (change.getAmount() < 0) {
            Toast.makeText(getActivity(), getString(R.string.payment_library_invalid_cash_amount), Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }
}
