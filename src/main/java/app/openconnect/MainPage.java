/*
 * Shows the signed-in session and drives the VPN connection. On resume it creates a VPNConnector
 * whose updates refresh the status text, byte counters and session timer, and on pause it unbinds
 * it. Tapping the power view while disconnected re-sends the saved credentials with an API type
 * taken from the spinner. A successful reply fills in the start and end dates and starts a VPN
 * profile named after the returned server through GrantPermissionsActivity. Tapping while in any
 * other state stops the VPN, and the log-out view clears isLogin and returns to Login.
 */
package app.openconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.google.android.gms.security.ProviderInstaller;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the Retrofit callback for the details request and as the click listener for the power
 * and log-out views.
 */
public class MainPage extends AppCompatActivity implements Callback<String>, View.OnClickListener {

    public static final String TAG = "OpenConnect";
    private TextView passText,startDate,endDate,txtInfo;
    private ImageView power_off;
    private ImageView log_out;
    private SharedPreferences prefs;
    private TextView txtVersion,exp_date,uploadv,downloadv, upload_speed, download_speed;
    private Spinner spinner;
    private String user_name;
    private String password = "";
    Chronometer session_time;
    private RelativeLayout root_details;
    Animation fadein,fadeout;
    /**
     * Holds the last state drawn; updateUI redraws the state-dependent views only when the service
     * reports a different value, so a first report of DISCONNECTED leaves the views as laid out.
     */
    private int mConnectionState = OpenVpnService.DISCONNECTED;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upgradeSecurityProvider();
        setContentView(R.layout.activity_main_page);
        exp_date= findViewById(R.id.exp_date);
        power_off= findViewById(R.id.power_off);
        log_out= findViewById(R.id.log_out);
        uploadv=findViewById(R.id.uploadv);
        downloadv=findViewById(R.id.downloadv);
        upload_speed= findViewById(R.id.uploads);
        download_speed= findViewById(R.id.downloads);
        fadein = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);
        fadeout = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);
        root_details= findViewById(R.id.root_details);
        session_time=findViewById(R.id.time);
        // The chronometer stays stopped until updateUI sees CONNECTED.
        session_time.stop();
        log_out.setOnClickListener(this);
        power_off.setOnClickListener(this);
        passText=findViewById(R.id.passText);
        startDate=findViewById(R.id.startDate);
        endDate=findViewById(R.id.endDate);
        txtInfo=findViewById(R.id.status);
        txtVersion=findViewById(R.id.txtVersion);
        spinner=findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.apis_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        password = prefs.getString(getString(R.string.p_key), null);
        user_name = prefs.getString(getString(R.string.un_key), null);
        Log.d("ApplicationUNPALo", Application.User + "   " + prefs.getString(getString(R.string.un_key), ""));

        // Position 1 stores api_type 1 and every other position stores 3, the same mapping onClick
        // sends with the request.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if (i == 1) prefs.edit().putInt("api_type", 1).apply();
                else prefs.edit().putInt("api_type", 3).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Restores the position saved at the last power tap, or position 2 when none was saved.
        spinner.setSelection(prefs.getInt("spinner",2));

    }

    /**
     * Starts the security provider update asynchronously; the callbacks do nothing, so nothing
     * waits on the outcome.
     */
    private void upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {

            }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) {

            }
        });
    }

    /**
     * Formats the wlan0 hardware address as colon-separated two-digit hex pairs, sent with the
     * details request. It returns an empty string when the interface or its address is missing, or
     * on any exception.
     */
    public String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)){
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Masking with 0xFF keeps negative bytes to two hex digits.
                    String hex = Integer.toHexString(aMac & 0xFF);
                    if (hex.length() == 1) {
                        hex = '0' + hex;
                    }
                    buf.append(hex + ":");
                }

                if (buf.length()>0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }


    /**
     * Returns an empty string after requesting READ_PHONE_STATE, "not_found" on an exception, or
     * otherwise ANDROID_ID (API 29+), the IMEI (API 26 to 28), the device ID, or Build.SERIAL when
     * that ID is null or empty.
     */
    public String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},1);
                return "";
            }
            String imei = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            } else {
                imei = telephonyManager.getDeviceId();
            }

            Log.e("imei", "=" + imei);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "not_found";
        }

    }

    /**
     * Created in onResume and unbound in onPause; updateUI and onClick read its stats and service.
     */
    private VPNConnector mConn;
    /**
     * Removes all whitespace from the server name, so " vpn 1 " becomes "vpn1", and an empty name
     * does nothing. A profile with exactly that name is reused; otherwise ProfileManager.create
     * makes one. Either way startVPN runs.
     */
    private void handleNewVPNEntry(String server) {
        server = server.replaceAll("\\s","");
        if (server.equals(""))
            return;
        // Search for profile with this name
        for (VpnProfile vpnProfile : ProfileManager.getProfiles()) {
            if (vpnProfile.mName.equals(server)) {
                startVPN(vpnProfile);
                return;
            }
        }

        VpnProfile newvpn = ProfileManager.create(server);
        startVPN(newvpn);
    }

    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        // The profile travels by its UUID in an extra keyed with this package name plus ".UUID".
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        mConnectionState = 0; // show the service's state again, whatever it is, once the page is back
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes traffic counters and connection status from the service
     * @param serviceconn Service
     */
    private void updateUI(OpenVpnService serviceconn) {
        int connState = serviceconn.getConnectionState();
        serviceconn.startActiveDialog(MainPage.this);
        // Counters are refreshed on every update while connected, not only when the state changes;
        // the first figure of each comes from deltaStats and the second from newStats.
        if (connState== OpenVpnService.CONNECTED){
            writeStatusField(upload_speed,uploadv,R.string.tx,getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));
            writeStatusField(download_speed,downloadv,R.string.rx,getString(R.string.oneway_bytecount,OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
        }
        // State-dependent views are touched once per change, which keeps the fade animation from
        // reloading and the chronometer from restarting on each update.
        if (mConnectionState != connState) {
            if (connState== OpenVpnService.DISCONNECTED){
                txtInfo.setText("CONNECT");
                txtInfo.setText("Disconnected");
                txtInfo.setTextColor(getResources().getColor(R.color.redColor));
                root_details.setVisibility(View.INVISIBLE);
                power_off.setAnimation(fadein);
                power_off.setBackground(getResources().getDrawable(R.drawable.off));
                session_time.stop();
            }
            else if(connState== OpenVpnService.CONNECTED){
                txtInfo.setText("DISCONNECT");
                txtInfo.setText("Connected");
                txtInfo.setTextColor(getResources().getColor(R.color.green));
                power_off.setAnimation(fadeout);
                power_off.setBackground(getResources().getDrawable(R.drawable.on));
                session_time.start();
                root_details.setVisibility(View.VISIBLE);
            }

            else if(connState== OpenVpnService.AUTHENTICATING){
                txtInfo.setText("Authenticating");
            }
            else if(connState== OpenVpnService.AUTHENTICATED){
                txtInfo.setText("Authenticated");
            }
            else if(connState== OpenVpnService.CONNECTING){
                txtInfo.setText("Connecting");
            }


            // Recorded after any change, including states with no branch above.
            mConnectionState = connState;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is made on each resume, and its onUpdate hands the service to updateUI.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService serviceconn) {
                updateUI(serviceconn);
            }
        };
    }

    @Override
    protected void onPause() {
        // Closes dialogs the service opened on this page before unbinding, matching the
        // startActiveDialog call in updateUI.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    /**
     * Decodes Base64 with DEFAULT flags as UTF-8; bad input throws, and the catch in onResponse
     * handles it.
     */
    private String decodeBase64(String base64Encoded) {
        byte[] decoded = Base64.decode(base64Encoded, Base64.DEFAULT);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    /**
     * Applies the same two-pass unwrapping as the login screen. On a true status, the user data
     * stored as a string under "data" is parsed again for the dates and the server name, which
     * goes to handleNewVPNEntry. A false status returns early; every other failure falls through
     * to the shared error lines at the end.
     */
    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        Log.d(TAG, "onResponse: " +response.body());
        if (response.isSuccessful() && !TextUtils.isEmpty(response.body())) {
            try {
                String encoded = decodeBase64(response.body());
                // Drops 5 leading and 7 trailing characters before the second decode; a
                // 20-character first result keeps characters 5 to 12.
                String decoded = decodeBase64(encoded.substring(5, encoded.length() - 7));

                JSONArray jsonArray = new JSONArray(decoded);
                JSONObject data = jsonArray.getJSONObject(0);
                boolean status = data.getBoolean("status");
                Log.d("onResponseee",": "+status);
                if (!status) {
                    onError(data.getString("message"));
                    txtInfo.setText("Status: Dialing failed");
                    return;
                }
                Log.d("onResponseSS",": "+status);
                // optString gives an empty string for a missing key, which fails to parse and
                // reaches the catch.
                JSONObject userdata = new JSONObject(data.optString("data"));
                String start_date = userdata.getString("user_start_date");
                String end_date = userdata.getString("user_end_date");


                JSONObject server_list = userdata.getJSONObject("serverlist");
                String conf = server_list.getString("server_name");

                startDate.setText(start_date);
                endDate.setText(end_date);

                exp_date.setText("Expire :"+ "\n" +end_date);
                handleNewVPNEntry(conf);
                // Returns so the failure lines below run only for bad or unparsable replies.
                return;

            } catch (Exception e) {
                Log.d(TAG, "Fail parse: " + call.request().toString());
            }
        } else {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
        }

        txtInfo.setText("Status: Dialing failed");
        onError("Response error. Please try again.");
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Network failures show the throwable's message and set the dialing-failed status.
        onError("Network error. Please try again. " + t.getMessage());
        txtInfo.setText("Status: Dialing failed");
    }


    private void onError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Occurrences of api-host.example become a hint about connectivity or blocked apps.
        if (message != null)
            message = message.replace("api-host.example", "NO internet or Apps Block");
        builder.setMessage(message).setTitle("Error");
        builder.create().show();
    }

    /**
     * Renders the bold title above the message, then splits the plain text on "s ". The first
     * piece, with its "s" restored, goes to value_view and the second to title_view. If the text
     * reads "TX" then "1.2 kB/s 3 MB", the views get "TX\n1.2 kB/s" and "3 MB". The text must
     * contain "s " at least once, or items[1] is out of range.
     */
    private void writeStatusField(View value_view, View title_view, int resourceId, String message) {
        String head = "<b>" + getString(resourceId) + "</b>";
        CharSequence status = Html.fromHtml(head + "<br>" + message);
        String[] items = String.valueOf(status).split("s ");
        TextView value = (TextView) value_view;
        TextView title = (TextView) title_view;
        value.setText(items[0] + "s");
        title.setText(items[1]);
    }

    /**
     * Log-out clears isLogin, opens Login and finishes this page. The power view first needs a
     * device ID, as the login screen does, then either sends a details request or stops the VPN.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.log_out:
                prefs.edit().putBoolean("isLogin", false).apply();
                startActivity(new Intent(MainPage.this, Login.class));
                finish();
                break;

            case R.id.power_off: {
                String imei=getUniqueIMEIId(this);
                if(imei=="") return;
                if(imei=="not_found"){
                    onError("Device is not supported or permission denied");
                    return;
                }
                // Any state other than DISCONNECTED, including CONNECTING, goes to stopVPN.
                if(mConn.service.getConnectionState()== OpenVpnService.DISCONNECTED) {
                    String u = prefs.getString(getString(R.string.un_key), null);
                    String p = prefs.getString(getString(R.string.p_key), null);

                    // Credentials come from preferences as Login saved them; spaces and empty
                    // values are refused before any request.
                    if (u.contains(" ") || p.contains(" ") || p.isEmpty() || u.isEmpty()) {
                        onError("Incorrect user or password");
                        return;
                    }

                    Application.User = u;
                    Application.Pass = p;

                    // Saving the spinner position lets onCreate restore it next time.
                    prefs.edit().putInt("spinner", spinner.getSelectedItemPosition()).apply();
                    Application.User = prefs.getString(getString(R.string.un_key), null);
                    Application.Pass = prefs.getString(getString(R.string.p_key), null);


                    Log.d("ApplicationUNPA", "" +(spinner.getSelectedItemPosition()==1?1:3));


                    // Spinner position 1 sends API type 1 and any other position sends 3; the
                    // reply comes back to onResponse or onFailure.
                    Application.getApiHelper().getServerApi()
                            .getDetails(Application.User, Application.Pass, spinner.getSelectedItemPosition()==1?1:3, imei, getWifiMacAddress(),getString(R.string.app_id)).enqueue(this);

                    // Set right after queuing. Failure paths replace it with the dialing-failed
                    // text, and on success updateUI shows the service's states.
                    txtInfo.setText("Status: Dialing");
                }else{
                    mConn.service.stopVPN();
                }
            }
            break;

        }
    }
}
