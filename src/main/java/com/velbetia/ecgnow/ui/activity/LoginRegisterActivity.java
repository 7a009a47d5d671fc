/*
 * onCreate first routes from stored flags, before any layout is set: ISFIRSTTIME defaults to true,
 * so a fresh install goes to WelcomeActivity, and ISLOGIN sends a logged-in user to MainActivity.
 * Otherwise both forms are inflated together and onClick toggles which one is visible, checks the
 * fields and hands a RequestParams to postAccount. postAccount posts through HttpRestClient and,
 * on success, storeUser writes the user object into the shared preferences before MainActivity
 * opens.
 */
package com.velbetia.ecgnow.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.AlertDialogManager;
import com.velbetia.ecgnow.Utile.ConnectionDetector;
import com.velbetia.ecgnow.Utile.HttpRestClient;
import com.velbetia.ecgnow.Utile.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. The first run goes to WelcomeActivity and a logged-in user to MainActivity; otherwise
 * it shows the login form and, behind a link, the register form.
 */
public class LoginRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout lnrLogin, lnrRegister;
    private EditText edLoginEmail, edLoginPassword, edRegName, edRegEmail, edRegPhone, edRegPassword;
    private ProgressDialog progressDialog;
    private ConnectionDetector cd;
    /**
     * Opened once in onCreate; the editor is kept so the response callback can pass it to
     * storeUser.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(CommonKeys.SHAREDPREF, MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Read with default true, so until something stores false here this screen always forwards
        // to WelcomeActivity.
        if (sharedPreferences.getBoolean(CommonKeys.ISFIRSTTIME, true)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            // finish then return leaves before setContentView, so this screen is never drawn and
            // is not on the back stack.
            finish();
            return;
        }
        if (sharedPreferences.getBoolean(CommonKeys.ISLOGIN, false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Both forms live in one layout; the links only flip visibility between lnrLogin and
        // lnrRegister.
        setContentView(R.layout.activity_login_register);
        cd = new ConnectionDetector(this);

        lnrLogin = (LinearLayout) findViewById(R.id.lnrLogin);
        lnrRegister = (LinearLayout) findViewById(R.id.lnrRegister);
        edLoginEmail = (EditText) findViewById(R.id.edLoginEmail);
        edLoginPassword = (EditText) findViewById(R.id.edLoginPassword);
        edRegName = (EditText) findViewById(R.id.edRegName);
        edRegEmail = (EditText) findViewById(R.id.edRegEmail);
        edRegPhone = (EditText) findViewById(R.id.edRegPhone);
        edRegPassword = (EditText) findViewById(R.id.edRegPassword);

        ((Button) findViewById(R.id.btnLogin)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnRegister)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txtGoRegister)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txtGoLogin)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, the links included, before the branch.
        Util.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.txtGoRegister:
                lnrLogin.setVisibility(View.GONE);
                lnrRegister.setVisibility(View.VISIBLE);
                break;
            case R.id.txtGoLogin:
                lnrRegister.setVisibility(View.GONE);
                lnrLogin.setVisibility(View.VISIBLE);
                break;
            case R.id.btnLogin:
                // Checked on the raw EditText length; trimming happens only when the values are
                // sent.
                if (edLoginEmail.length() == 0 || edLoginPassword.length() == 0) {
                    AlertDialogManager.showAlertDialog(this, "OK", "Error", "All fields are compulsory", null);
                } else {
                    RequestParams params = new RequestParams();
                    params.put("email", edLoginEmail.getText().toString().trim());
                    // The password is sent exactly as typed, while email, name and phone are
                    // trimmed.
                    params.put("password", edLoginPassword.getText().toString());
                    postAccount("login.php", params);
                }
                break;
            case R.id.btnRegister:
                if (edRegName.length() == 0 || edRegEmail.length() == 0
                        || edRegPhone.length() == 0 || edRegPassword.length() == 0) {
                    AlertDialogManager.showAlertDialog(this, "OK", "Error", "All fields are compulsory", null);
                } else {
                    RequestParams params = new RequestParams();
                    params.put("name", edRegName.getText().toString().trim());
                    params.put("email", edRegEmail.getText().toString().trim());
                    params.put("phone", edRegPhone.getText().toString().trim());
                    params.put("password", edRegPassword.getText().toString());
                    // Register uses the same postAccount as login, so register.php must answer in
                    // the same status, message and user format.
                    postAccount("register.php", params);
                }
                break;
        }
    }

    /**
     * Stores the server's user object in the app's preferences; EditProfileFragment stores its
     * answer the same way.
     */
    public static void storeUser(SharedPreferences.Editor editor, JSONObject user) throws JSONException {
        // getString throws JSONException on a missing key; values put before the throw stay
        // pending in the editor, and the caller's catch skips opening MainActivity.
        editor.putString(CommonKeys.PROFILEID, "" + user.getString("id"));
        editor.putString(CommonKeys.PROFILENAME, "" + user.getString("name"));
        editor.putString(CommonKeys.PROFILEEMAIL, "" + user.getString("email"));
        editor.putString(CommonKeys.PROFILEPHONE, "" + user.getString("phone"));
        editor.putString(CommonKeys.PROFILEROLE, "" + user.getString("role"));
        editor.putString(CommonKeys.PROFILEPRIVACY, "" + user.getString("privacy"));
        editor.putString(CommonKeys.PROFILETERRITORY, "" + user.getString("territory"));
        editor.putString(CommonKeys.PROFILEPASSWORD, "" + user.getString("password"));
        // commit writes synchronously, so MainActivity, started right after, reads the new
        // profile.
        editor.commit();
    }

    /**
     * Posts login or register; on status "0" stores the returned user and opens MainActivity, else
     * shows the server's message. Needs a connection.
     */
    private void postAccount(String path, RequestParams params) {
        // Checked before posting, so offline the user gets a dialog and no progress spinner.
        if (!cd.isConnectingToInternet()) {
            AlertDialogManager.showAlertDialog(this, "OK", "Internet Connection Required.",
                    "No Internet Connection. Please Try Again,", false);
            return;
        }
        HttpRestClient.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart runs on the main thread before the request goes out; the dialog cannot
                // be cancelled, which keeps the form from being sent twice while waiting.
                progressDialog = new ProgressDialog(LoginRegisterActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Log.i("Response", "" + response);
                try {
                    JSONObject json = new JSONObject("" + response);
                    String status = json.getString("status");
                    String message = json.getString("message");
                    // "0" means success. Example: a reply with status "1" and message "Wrong
                    // password" shows that text in a toast and leaves the form open.
                    if (status.equals("0")) {
                        storeUser(editor, json.getJSONObject("user"));
                        startActivity(new Intent(LoginRegisterActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(LoginRegisterActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d("CCC", "" + content);
                super.onFailure(error, content);
                // Network or HTTP errors show one generic toast, whatever the cause.
                Toast.makeText(LoginRegisterActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows either outcome, so the dialog opened in onStart is dismissed in
                // both cases.
                progressDialog.dismiss();
            }
        });
    }
}
