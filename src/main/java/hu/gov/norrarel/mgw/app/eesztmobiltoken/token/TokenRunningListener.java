package hu.gov.norrarel.mgw.app.eesztmobiltoken.token;

/**
 * Called by TokenAdapter when the shown code is chosen or its period runs out.
 */
public interface TokenRunningListener {

    void backToPinPad();

    void backToPinPad(String code);
}
