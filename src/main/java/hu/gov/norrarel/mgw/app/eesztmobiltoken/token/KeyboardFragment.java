/*
 * A six-digit PIN pad fragment whose digit keys sit in random positions. onCreateView inflates the
 * layout, shuffles the digits onto the tagged buttons and wires clicks to onClick. After the first
 * layout pass, every key is resized to a third of the table's width. onClick collects digits in
 * the password field, and on the sixth it starts ActiveToken with the PIN as the "pin" extra and
 * clears the field.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class KeyboardFragment extends Fragment implements View.OnClickListener{

    /**
     * The last PIN sent to ActiveToken; it is set only once six digits have been entered.
     */
    public int pin;
    TableLayout keyboardtab;
    private EditText mPasswordField;
        int clickCount =0;
    private Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View  view = inflater.inflate(R.layout.keyboard, container, false);
        keyboardtab = view.findViewById(R.id.keyboardtab);
        // Key sizes depend on the measured table width, which is known only after layout, so they
        // are set in a layout listener.
        keyboardtab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Here you can get the size :)
                // Ensure you call it only once :
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself on its first call, so resizing happens once; the
                    // older removal method is used below API 16.
                    keyboardtab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }else{
                    keyboardtab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                final int width = keyboardtab.getMeasuredWidth();
                // Initialisation:


                    TextView key1 = view.findViewById(R.id.t9_key_1);
                     TextView key2 = view.findViewById(R.id.t9_key_2);
                     TextView key3 = view.findViewById(R.id.t9_key_3);
                     TextView key4 = view.findViewById(R.id.t9_key_4);
                     TextView key5 = view.findViewById(R.id.t9_key_5);
                     TextView key6 = view.findViewById(R.id.t9_key_6);
                     TextView key7 = view.findViewById(R.id.t9_key_7);
                     TextView key8 = view.findViewById(R.id.t9_key_8);
                     TextView key9 = view.findViewById(R.id.t9_key_9);
                     ImageView keyclear = view.findViewById(R.id.t9_key_clear);
                     TextView key0 = view.findViewById(R.id.t9_key_0);
                     ImageView keyback = view.findViewById(R.id.t9_key_backspace);

                key1.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
                    TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) key1.getLayoutParams();
                // Each key gets a height of one third of the table width; for example, a width of
                // 1080 px gives 360 px keys. One LayoutParams object is shared by all twelve keys,
                // so they all take this height.
                int keyHeight = width/3;
                        layoutParams.height = keyHeight;
                        key1.setLayoutParams(layoutParams);
                        key2.setLayoutParams(layoutParams);
                        key3.setLayoutParams(layoutParams);
                        key4.setLayoutParams(layoutParams);
                        key5.setLayoutParams(layoutParams);
                        key6.setLayoutParams(layoutParams);
                        key7.setLayoutParams(layoutParams);
                        key8.setLayoutParams(layoutParams);
                        key9.setLayoutParams(layoutParams);
                        keyclear.setLayoutParams(layoutParams);
                        key0.setLayoutParams(layoutParams);
                        keyback.setLayoutParams(layoutParams);



            } });
        mPasswordField = view.findViewById(R.id.password_field);

        TableRow row1 = view.findViewById(R.id.row1);
        TableRow row2 = view.findViewById(R.id.row2);
        TableRow row3 = view.findViewById(R.id.row3);
        TableRow row4 = view.findViewById(R.id.row4);
        // The four rows hold the digit buttons to shuffle; the clear and backspace keys get their
        // listeners separately below.
        fillRows(row1, row2, row3, row4);

        View key;
        key = view.findViewById(R.id.t9_key_clear);
        key.setOnClickListener(this);

        key = view.findViewById(R.id.t9_key_backspace);
        key.setOnClickListener(this);


    return view;
    }

    /**
     * Deals the ten digits at random to children tagged "number_button", using each digit once.
     * Each drawn digit is removed from the list, so at most ten tagged buttons can be filled; an
     * eleventh would call nextInt(0), which throws.
     */
    private void fillRows(TableRow... rows) {
        Random r = new Random();
        List<String> numArray = new LinkedList<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"));
        View view;
        TextView textView;
        int rndIndex;
        for (TableRow row : rows) {
            int childCount = row.getChildCount();
            for (int i = 0; i < childCount; i++) {
                view = row.getChildAt(i);
                if (view.getTag() != null) {
                    if ("number_button".equals(view.getTag())) {
                        textView = (TextView) view;
                        rndIndex = r.nextInt(numArray.size());
                        textView.setText(numArray.get(rndIndex));
                        textView.setOnClickListener(this);
                        numArray.remove(rndIndex);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Digits are appended only while the field holds fewer than six. A press that leaves the
        // field short returns early, while the sixth digit falls through to the length check
        // below.
        if (mPasswordField.getText().toString().length() < 6) {
            if (view.getTag() != null) {
                if ("number_button".equals(view.getTag())) {
                    mPasswordField.append(((TextView) view).getText());
                    if(mPasswordField.getText().toString().length() < 6) {
                        return;
                    }
                }
            }
        }
        // Only clear and backspace match here; digit keys pass through without effect.
        switch (view.getId()) {
            case R.id.t9_key_clear:
                mPasswordField.setText(null);
                break;
            case R.id.t9_key_backspace: {
                final Editable editable = mPasswordField.getText();
                final int charCount = editable.length();
                if (charCount > 0) {
                    editable.delete(charCount - 1, charCount);
                }
                break;
            }
        }
        String pinText =mPasswordField.getText().toString();
        if(pinText!=null && pinText.length()==6){
            // Integer.valueOf drops leading zeros, so "012345" becomes 12345 and ActiveToken
            // receives the PIN as a number, not as typed text.
            pin = Integer.valueOf(pinText);
            Intent intent = new Intent(getActivity(), ActiveToken.class);
            intent.putExtra("pin",pin);
            // The field is cleared before ActiveToken starts, so coming back to this fragment
            // begins a fresh entry.
            mPasswordField.getText().clear();
            startActivity(intent);
        }
    }

}
