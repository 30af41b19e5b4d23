package app.openconnect.VPNBD;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Builds the account API client on the current server address, which Login may replace at run time. */
public class ApiHelper {

    public static String baseUrl = "https://api-host.example/";

    /**
     * A new client on each call, so a changed baseUrl applies to the next request.
     */
    public ServerApi getServerApi() {
        // Callbacks run on the main thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(mainThread::post)
                .build()
                .create(ServerApi.class);
    }
}
