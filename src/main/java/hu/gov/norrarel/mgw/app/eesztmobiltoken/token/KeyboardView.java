/*
 * The same randomized six-digit PIN pad, packaged as a FrameLayout view instead of a fragment.
 * Every constructor inflates the keyboard layout into this view and wires the keys. onClick
 * collects digits in the password field, and once six are present it stores the value in pin for
 * getPin, without starting any activity.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class KeyboardView extends FrameLayout implements
        View.OnClickListener
{
    private Context context;
    /**
     * Stays null until six digits have been entered.
     */
    private Integer pin;
    private EditText mPasswordField;


    public KeyboardView(Context context)
    {
        super(context);
        this.context = context;
        init();
    }
    private String pinStr="";

    public KeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    public KeyboardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }



    private void init()
    {
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls in initViews find them.
        inflate(getContext(), R.layout.keyboard, this);
        initViews();
    }

    private void initViews()
    {
        mPasswordField = super.findViewById(R.id.password_field);

        TableRow row1 = super.findViewById(R.id.row1);
        TableRow row2 = super.findViewById(R.id.row2);
        TableRow row3 = super.findViewById(R.id.row3);
        TableRow row4 = super.findViewById(R.id.row4);
        fillRows(row1, row2, row3, row4);

        View key;
        key = super.findViewById(R.id.t9_key_clear);
        key.setOnClickListener(this);

        key = super.findViewById(R.id.t9_key_backspace);
        key.setOnClickListener(this);
    }

    /**
     * Gives each child tagged "number_button" a distinct random digit from the ten; more than ten
     * such buttons would make nextInt(0) throw.
     */
    private void fillRows(TableRow... rows)
    {
        Random r = new Random();
        List<String> numArray = new LinkedList<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"));
        View view;
        TextView textView;
        int rndIndex;
        for (TableRow row: rows)
        {
            int childCount = row.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                view = row.getChildAt(i);
                if (view.getTag() != null)
                {
                    if ("number_button".equals(view.getTag()))
                    {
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
    public void onClick(View view)
    {
        // A digit is appended only while fewer than six are present; a press that leaves the field
        // short returns early.
        if (mPasswordField.getText().toString().length() < 6)
        {
            if (view.getTag() != null)
            {
                if ("number_button".equals(view.getTag()))
                {
                    mPasswordField.append(((TextView) view).getText());
                    if(mPasswordField.getText().toString().length() < 6) {
                        return;
                    }
                }
            }
        }
        switch (view.getId())
        {
            case R.id.t9_key_clear:
                mPasswordField.setText(null);
                break;
            case R.id.t9_key_backspace:
            {
                final Editable editable = mPasswordField.getText();
                final int charCount = editable.length();
                if (charCount > 0)
                {
                    editable.delete(charCount - 1, charCount);
                }
                break;
            }
        }
        pinStr=mPasswordField.getText().toString();
        // A length above five means exactly six here, since digits stop being appended at six; for
        // example, "000123" is stored as 123.
        if(pinStr!=null && pinStr.length()>5){
            pin =Integer.valueOf(pinStr);
        }
    }



    /**
     * Returns the last six-digit PIN entered, or null if none; clearing or deleting digits
     * afterwards does not reset it.
     */
    public Integer getPin() {
        return pin;
    }

}
