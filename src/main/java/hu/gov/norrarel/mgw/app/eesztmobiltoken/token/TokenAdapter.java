/*
 * Shows the tokens that TokenPersistence held at construction; the list is not reloaded
 * afterwards. Each getView builds a fresh view with the code shifted by the PIN. It also starts a
 * CountDownTimer for the rest of the period, which updates the seconds label and, when the period
 * ends, sends the listener back unless ActiveToken.stop is set. Until pinSet is called the shift
 * is 0.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.List;

/**
 * One view per stored token, showing its TOTP code shifted by the PIN and the time left of the
 * period. Tapping the code hands it on; when the period runs out the listener goes back.
 */
public class TokenAdapter extends BaseAdapter {

    private final Context context;
    private final TokenRunningListener listener;
    private final List<Token> tokens;
    /**
     * The amount added to every code, derived from the PIN by HashUtil.pinToShift.
     */
    private int shift;

    public TokenAdapter(Context context, TokenRunningListener listener) {
        this.context = context;
        this.listener = listener;
        this.tokens = new TokenPersistence(context).getTokens();
    }

    public void pinSet(int pin) {
        shift = HashUtil.pinToShift(pin);
        // Redraws the views so the new shift reaches the shown codes.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tokens.size();
    }

    @Override
    public Token getItem(int position) {
        return tokens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, because the list does not change after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates a new view and starts its own timer.
        View view = LayoutInflater.from(context).inflate(R.layout.token, parent, false);
        final TextView codeView = view.findViewById(R.id.code);
        final TextView timeLeftView = view.findViewById(R.id.timeLeft);
        Token token = getItem(position);
        long now = System.currentTimeMillis();
        int modulus = token.getModulus();
        // The shifted code wraps around the modulus. For example, code 999990 plus shift 15 with
        // modulus 1000000 gives 5.
        int code = (token.getCode(now) + shift) % modulus;
        // Zero-pads to the token's digit count, e.g. 5 with 6 digits becomes "000005".
        final String codeText = String.format("%0" + token.getDigits() + "d", code);
        codeView.setText(codeText);
        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.backToPinPad(codeText);
            }
        });
        // Runs for the rest of the current period and ticks once a second.
        new CountDownTimer(token.getTimeLeft(now), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, e.g. 24500 ms shows "24 mp".
                timeLeftView.setText(millisUntilFinished / 1000 + " mp");
            }

            @Override
            public void onFinish() {
                // The static flag on ActiveToken decides whether the end of the period sends the
                // listener back.
                if (!ActiveToken.stop) {
                    listener.backToPinPad();
                }
            }
        }.start();
        return view;
    }
}
