/*
 * Holds login settings shared across the process in one enum instance: a package name, a callback
 * method and an OAuth flag. Until set, packageName is null, callbackMethod is the empty string and
 * oauthFlag is false.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.login.model;

public enum LoginModel {

    INSTANCE;

    private String packageName;

    private String callbackMethod = "";

    private boolean oauthFlag;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCallbackMethod() {
        return callbackMethod;
    }

    public void setCallbackMethod(String callbackMethod) {
        this.callbackMethod = callbackMethod;
    }

    public boolean isOauthFlag() {
        return oauthFlag;
    }

    public void setOauthFlag(boolean oauthFlag) {
        this.oauthFlag = oauthFlag;
    }
}
