package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the tokens' otpauth URIs in the "tokens" preferences file, keyed by the token's ID.
 */
public class TokenPersistence {

    private static final String NAME = "tokens";

    private final SharedPreferences prefs;

    public TokenPersistence(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The token is stored at once in memory and written to disk in the background. A null token
     * is not stored.
     */
    public static void saveAsync(Context ctx, Token token) {
        if (token != null) {
            new TokenPersistence(ctx).prefs.edit().putString(token.getID(), token.toString()).apply();
        }
    }

    public static void clear(Context ctx) {
        new TokenPersistence(ctx).prefs.edit().clear().apply();
    }

    public boolean tokenExists(Token token) {
        return token != null && prefs.contains(token.getID());
    }

    /**
     * The stored tokens ordered by their IDs; an entry that can no longer be read is left out.
     */
    public List<Token> getTokens() {
        List<String> ids = new ArrayList<>(prefs.getAll().keySet());
        Collections.sort(ids);
        List<Token> tokens = new ArrayList<>();
        for (String id : ids) {
            try {
                tokens.add(new Token(prefs.getString(id, null)));
            } catch (Token.TokenUriInvalidException e) {
                e.printStackTrace();
            }
        }
        return tokens;
    }
}
