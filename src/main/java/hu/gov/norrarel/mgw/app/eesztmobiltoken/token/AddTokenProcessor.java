/*
 * Handles a token URI delivered as the intent data. It parses the URI into a Token and saves it
 * unless TokenPersistence already has it. When the token has an image, it loads that image with
 * Picasso and closes the activity once loading ends.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AddTokenProcessor extends Activity {

    private final static Logger LOGGER = Logger.getLogger(AddTokenProcessor.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_token);
        addTokenAndFinish(getIntent().getDataString());
    }

    public void addTokenAndFinish(final String uri) {
        Token token = null;
        try {
            // A URI that fails to parse is only logged, so token stays null for the steps below.
            token = new Token(uri);
        } catch (Token.TokenUriInvalidException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }

        // Ellenőrizzük hogy létezik-e
        final TokenPersistence tp = new TokenPersistence(AddTokenProcessor.this);
        // An already stored token returns here, before the image step, and the activity stays
        // open.
        if (tp.tokenExists(token)) {
            return;
        } else {
            // Saving happens before the image step, so it does not depend on whether the image
            // loads.
            TokenPersistence.saveAsync(AddTokenProcessor.this, token);
        }


        // Ha minden ok, akkor mehet a VIEW
        if (token == null) {

        } else if (token.getImage() == null) {

        } else {
            final ImageView image = findViewById(R.id.image);
            Picasso.with(this).load(token.getImage()).placeholder(R.drawable.scan)
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            // On success the image is slightly dimmed and the activity closes 2000
                            // ms later; on error it closes at once.
                            image.setAlpha(0.9f);
                            image.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 2000);
                        }

                        @Override
                        public void onError() {
                            finish();
                        }
                    });
        }
    }
}
