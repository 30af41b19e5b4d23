package app.openconnect;

import app.openconnect.VPNBD.ApiHelper;

/** The app: holds the signed-in user's credentials, which the VPN service authenticates with. */
public class Application extends android.app.Application {

    /**
     * Set at sign-in; the VPN service copies them when a connection starts.
     */
    public static String User;
    public static String Pass;

    private static final ApiHelper apiHelper = new ApiHelper();

    public static ApiHelper getApiHelper() {
        return apiHelper;
    }
}
