/*
 * Signs a user in. On create, the screen loads the saved user name and password into the two
 * fields. While it is open, it listens to a Firestore document for the API base URL and keeps the
 * first listed domain in ApiHelper.baseUrl and in preferences. A tap on the login view runs
 * startSecondPage, which checks the device ID and the credentials, saves them, and sends them with
 * the device ID, the wlan0 MAC address and the app id through the Retrofit API, with this activity
 * as the callback. A reply whose status flag is true opens MainPage, sets isLogin and closes this
 * screen; any other outcome shows an error dialog.
 */
package app.openconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.VPNBD.ApiHelper;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own Retrofit callback for the login request and as the click listener for the
 * login view and both password-visibility icons.
 */
public class Login extends AppCompatActivity implements Callback<String>, View.OnClickListener {

    public static final String TAG = "OpenConnect";

    private TextView userText,passText;
    /**
     * Holds 1 while the password is shown as plain text and 0 while it is masked; onClick swaps
     * the two icons to match.
     */
    int passShown=0;
    ImageView hide_pass,show_pass;
    private SharedPreferences prefs;
    private int mLastTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Starts the security provider update in the background; both listener callbacks are
        // empty, so the screen carries on whether or not it succeeds.
        upgradeSecurityProvider();
        initItems();
     // Rejects a whole typed or pasted chunk if any character in it is whitespace: returning an
     // empty string drops the chunk, while returning null keeps it unchanged, so pasting "a b"
     // inserts nothing.
     InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }

        };
        // Only the user field gets this filter; spaces in the password are caught in
        // startSecondPage.
        userText.setFilters(new InputFilter[] { filter });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        userText.setText(prefs.getString(getString(R.string.un_key), null));
        passText.setText(prefs.getString(getString(R.string.p_key), null));
        // Runs after prefs is assigned because updateServer reads and writes SERVER_URL through
        // it.
        updateServer();
    }

    private void initItems(){
        TextView login=findViewById(R.id.login);
        userText=findViewById(R.id.userText);
        hide_pass=findViewById(R.id.hide);
        show_pass=findViewById(R.id.eye);
        TextView title=findViewById(R.id.vpn);
        passText=findViewById(R.id.passText);
        // Shades the title text from red to blue along a line from (20,10) to (10, text size);
        // CLAMP extends the end colours beyond that line.
        LinearGradient gradient = new LinearGradient(20, 10, 10, title.getTextSize(), Color.RED, Color.BLUE, Shader.TileMode.CLAMP);
        title.getPaint().setShader(gradient);

        // All three views route to onClick, which tells them apart by id.
        login.setOnClickListener(this);
        show_pass.setOnClickListener(this);
        hide_pass.setOnClickListener(this);


    }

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
     * Looks only for the interface named wlan0 and formats its hardware address as two-digit
     * lowercase hex pairs joined by colons, so bytes 0x0A and 0xFF give "0a:ff". It returns an
     * empty string when the interface is absent, has no address, or any exception occurs.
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
                    // The & 0xFF mask turns the signed byte into 0 to 255, so -1 becomes "ff"
                    // rather than "ffffffff".
                    String hex = Integer.toHexString(aMac & 0xFF);
                    if (hex.length() == 1) {
                        hex = '0' + hex;
                    }
                    buf.append(hex + ":");
                }

                // Removes the trailing colon left by the loop.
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
     * Yields one of three kinds of value that startSecondPage tells apart: an empty string after
     * asking for READ_PHONE_STATE, "not_found" when a call throws, or else an identifier.
     */
    public String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The check applies from API 23 on. Request code 1 is passed along, and the caller
            // stops, so the user must tap again after answering the prompt.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},1);
                return "";
            }
            String imei = "";
            // From API 29 the ANDROID_ID setting is used; API 26 to 28 use getImei, and older
            // versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            } else {
                imei = telephonyManager.getDeviceId();
            }

            Log.e("imei", "=" + imei);
            // A null or empty ID falls back to Build.SERIAL.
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


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Makes sure that the current (active) is stored in a
        // bundle.
        outState.putInt("active_tab", mLastTab);
    }
    /**
     * Decodes Base64 with the DEFAULT flags and reads the bytes as UTF-8; malformed input throws
     * IllegalArgumentException, which onResponse catches.
     */
    private String decodeBase64(String base64Encoded) {
        byte[] decoded = Base64.decode(base64Encoded, Base64.DEFAULT);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    /**
     * Unwraps the body in two Base64 passes. Any failure in decoding, substring bounds or JSON
     * parsing lands in the catch and shows a generic error.
     */
    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        Log.d(TAG, "onResponse: " +response.body());
        if (response.isSuccessful() && !TextUtils.isEmpty(response.body())) {
            try {

                String encoded = decodeBase64(response.body());
                // The first result loses 5 characters at the front and 7 at the back before the
                // second decode, so a 30-character result keeps characters 5 to 22. A result
                // shorter than 12 characters makes substring throw.
                String decoded = decodeBase64(encoded.substring(5, encoded.length() - 7));


                JSONArray jsonArray = new JSONArray(decoded);
                // Only the first array element is read; its status flag decides the outcome, and
                // its message text is shown when the status is false.
                JSONObject data = jsonArray.getJSONObject(0);
                boolean status = data.getBoolean("status");
                Log.d("onResponseee",": "+status);
                if (!status) {
                    onError(data.getString("message"));
                    Log.d("onResponsexx",": "+status);
                return;
                }
                Log.d("onResponseSS",": "+status);
                // On success MainPage is opened and isLogin is written synchronously with commit.
                // This screen is then finished so Back does not return to it.
                startActivity(new Intent(this, MainPage.class));
                prefs.edit().putBoolean("isLogin", true).commit();
                finish();
            } catch (Exception e) {
                Log.d(TAG, "Fail parse: " + call.request().toString());
                onError("Response error. Please try again.");
            }
        } else {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            onError("Response error. Please try again.");
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Transport failures, such as no connection, reach here instead of onResponse; the
        // throwable's message is appended to the dialog text.
        onError("Network error. Please try again. " + t.getMessage());
    }

    private void onError(String message) {
        // Show error
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Occurrences of the host name vpn-host.example in the message are shown as "VPN SERVER".
        if (message != null)
            message = message.replace("vpn-host.example", "VPN SERVER");
        builder.setMessage(message).setTitle("Error");
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The eye icon is visible while the password is shown, and tapping it masks the text; the hide
     * icon does the reverse. The passShown checks make a tap that does not match the current state
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.login:{
             startSecondPage();
            }
            break;
            case R.id.eye:{
                if (passShown==1) {
                    passShown = 0;
                    show_pass.setVisibility(View.INVISIBLE);
                    hide_pass.setVisibility(View.VISIBLE);
                    passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
            break;

            case R.id.hide:{
                if (passShown==0) {
                    passShown = 1;
                    show_pass.setVisibility(View.VISIBLE);
                    hide_pass.setVisibility(View.INVISIBLE);
                    passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }}
        break;
        }

    }
    /**
     * First restores the URL saved under SERVER_URL, keeping ApiHelper.baseUrl's current value
     * when none is saved. It then listens to domains/active_domains; the listener fires with the
     * current document and again on each change, so a remote change replaces the base URL at once.
     */
    private void updateServer() {

        ApiHelper.baseUrl = prefs.getString("SERVER_URL", ApiHelper.baseUrl);


        FirebaseFirestore.getInstance().collection("domains").document("active_domains")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot value,
                                        @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.e(TAG, "Listen failed.", e);
                            Toast.makeText(Login.this,"Server url update Failed.",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (value != null && value.exists()) {
                            Log.e(TAG, "Current data: " + value.getData());
                            // The domain field is cast to a list of strings and only its first
                            // entry, trimmed, is used; a missing or empty list leaves the URL
                            // unchanged.
                            ArrayList<String> list =(ArrayList<String>) value.getData().get("domain");
                            if(list!=null && list.size()>0){
                                ApiHelper.baseUrl =list.get(0).trim();
                                prefs.edit().putString("SERVER_URL", ApiHelper.baseUrl).apply();
                                Toast.makeText(Login.this,"Server url updated successfully.",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e(TAG, "Current data: null");
                            Toast.makeText(Login.this,"Does not exist any active Server url.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void startSecondPage() {
        // An empty result means a permission prompt was just requested, so nothing more happens on
        // this tap.
        String imei=getUniqueIMEIId(this);
        if(imei=="") return;

        if(imei=="not_found"){
            onError("Device is not supported or permission denied");
            return;
        }

        String username = userText.getText().toString();
        String password = passText.getText().toString();

        // The password field has no whitespace filter, so spaces are caught here, and empty fields
        // are refused as well.
        if (username.contains(" ") || password.contains(" ") || password.isEmpty() || username.isEmpty()) {
            onError("Incorrect user or password");
            return;
        }



        // Credentials go into the Application static fields and into preferences, where MainPage
        // reads them again.
        Application.User = username;
        Application.Pass = password;
        Log.v("user",username);
        prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
        prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();

        // The third argument, 0, is the API type, where MainPage sends 1 or 3 from its spinner;
        // the reply comes back to this activity's onResponse or onFailure.
        Application.getApiHelper().getServerApi().getDetails(Application.User, Application.Pass,0,imei,getWifiMacAddress(),getString(R.string.app_id)).enqueue(this);
    }
}
