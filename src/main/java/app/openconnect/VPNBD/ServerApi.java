package app.openconnect.VPNBD;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The account API: type 0 signs in, types 1 and 3 ask for the account's VPN server of that type. */
public interface ServerApi {

    /**
     * Sent as a form body; the reply is read as a plain string.
     */
    @FormUrlEncoded
    @POST("getDetails")
    Call<String> getDetails(@Field("user") String user, @Field("pass") String pass, @Field("type") int type,
                            @Field("imei") String imei, @Field("mac") String mac, @Field("app_id") String appId);
}
