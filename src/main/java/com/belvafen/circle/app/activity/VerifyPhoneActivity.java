/*
 * Runs a two-step phone check. The first press of the verify button reads a phone number, makes a
 * local five-digit pin and asks the backend (op getOTC) to send a one-time code. The next press
 * sends that code back with the pin and number (op validateOTC). On a match the activity returns
 * RESULT_OK with the number and the code as extras. The isCodeSend flag switches the single input
 * field between number entry and code entry. The fields msisdn, code and aq are set while sending
 * and read again during validation. Firebase phone-auth callbacks and a credential sign-in path
 * can also end the screen with the number alone.
 */
package com.belvafen.circle.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.belvafen.circle.Encrypt.MCrypt;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.utils.AppVersionCheck;
import com.belvafen.circle.app.utils.EmptyCheck;
import com.belvafen.circle.app.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneActivity extends AppCompatActivity {

    private EditText editText;
    /**
     * Log tag shared by most Logger calls in this class.
     */
    private static String THIS_FILE = "Verify Phone";
    /**
     * Pin made by gen() in sendVerificationCode; verifyCode sends it back as "pin" next to the
     * typed code.
     */
    private String code = "";
    /**
     * Phone number with every '+' removed, e.g. "+62812" becomes "62812". It is set once the first
     * code is requested and returned as the "phoneNumber" extra.
     */
    private String msisdn = "";
    private ProgressBar progressBar;
    /**Firebase**/
    private String verificationId;
    private FirebaseAuth mAuth;
    private WebURLApi WebURL;
    /**
     * Created in sendVerificationCode. verifyCode uses it without creating it, so a send must come
     * first; the button flow sets isCodeSend only together with a send.
     */
    private AQuery aq;
    /**
     * False while the field holds a phone number, true once a code has been requested and the
     * field expects the code.
     */
    public boolean isCodeSend = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        mAuth = FirebaseAuth.getInstance();
        WebURL = new WebURLApi(this);
        TextView  infoTV = (TextView) findViewById(R.id.infoTV);
        editText = findViewById(R.id.edtNumber);

        // Puts the cursor after any existing text.
        editText.setSelection(editText.getText().length());
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Shows the cursor again on touch; returning false lets the EditText handle the
                // touch normally.
                editText.setCursorVisible(true);
                return false;
            }
        });
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.btnVerify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the first press, every later press validates whatever is in the field as
                // the code.
                if(isCodeSend){
                    CodeVerify();
                }else{
                    isCodeSend = true;
                    // The field is cleared below and reused for the code, so the number must be
                    // captured before that.
                    msisdn = editText.getText().toString().replace("+","");
                    sendVerificationCode(msisdn);
                    editText.setText("");
                    editText.setHint(R.string.type_your_pin);
                    // Switches from number entry to free text entry for the code.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        findViewById(R.id.resetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once a code has been sent the field holds the code, not the number, so msisdn is
                // kept from the first request. The resend then reuses it and makes a new pin.
                if (!isCodeSend)
                    msisdn = editText.getText().toString().replace("+","");
                isCodeSend = true;
                sendVerificationCode(msisdn);
                editText.setText("");
                editText.setHint(R.string.type_your_pin);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });
    }
    /**
     * Shows the progress bar and validates the field's trimmed text as the code. Input of fewer
     * than six characters is rejected before any request, and the bar is hidden again.
     */
    private void CodeVerify(){
        progressBar.setVisibility(View.VISIBLE);
        String code = editText.getText().toString().trim();

        if (code.isEmpty() || code.length() < 6) {
            editText.setError("Enter correct code...");
            editText.requestFocus();
            progressBar.setVisibility(View.GONE);
            return;
        }
        verifyCode(code);
    }

    /**
     * Firebase phone-auth callbacks. A completed verification either validates the SMS code
     * through the backend or finishes with the number alone.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            // Keeps the id Firebase gives for the sent code.
            verificationId = s;
            Toast.makeText(VerifyPhoneActivity.this, "Code has been send", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeAutoRetrievalTimeOut(String s) {
            super.onCodeAutoRetrievalTimeOut(s);
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

            String code=phoneAuthCredential.getSmsCode();

            // With an SMS code, the code goes into the field and through the same backend check as
            // a typed one. Without one, the screen finishes returning only the number.
            if(code!=null){

                editText.setText(code);
                verifyCode(code);
                progressBar.setVisibility(View.GONE);
            }else {
                Toast.makeText(VerifyPhoneActivity.this, "Your number already verified", Toast.LENGTH_LONG).show();
                finishWithResult();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {

            Toast.makeText(VerifyPhoneActivity.this, "FirebaseException  "+e.getMessage(), Toast.LENGTH_LONG).show();

            // Both branches are empty, so every failure shows the same toast only.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                // Invalid request
            } else if (e instanceof FirebaseTooManyRequestsException) {
                // The SMS quota for the project has been exceeded
            }
        }
    };

    /**
     * Posts validateOTC with the number, the locally made pin (this.code, the field, not the otp)
     * and the code the user gave. Only HTTP 200 with rcode "1", compared ignoring case, finishes
     * with a result. Every path hides the progress bar.
     */
    private void verifyCode(String otp){

        Logger.d(THIS_FILE, otp +" final");

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("op", "validateOTC");
        params.put("msisdn", msisdn);
        params.put("pin",this.code);
        params.put("otc",otp);
        try {
            // The version sent is 81 here, and 52 is sent when the lookup throws.
            Integer appVersionCode = 81;
            if (appVersionCode != null && appVersionCode != 0){
                params.put("app_version", appVersionCode);
            } else {
                Integer com_version_code = AppVersionCheck.getVersion(this);
                if (com_version_code != 0 || com_version_code != null){
                    params.put("app_version", com_version_code);
                } else {
                    params.put("app_version", 52);
                }
            }
        }catch (Exception e){
            Logger.d(THIS_FILE, e.getMessage());
            params.put("app_version", 52);
        }

        Logger.d("Check Point", "params: "+params.toString());

        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                Logger.d(THIS_FILE, "Status Message " + status.getMessage()+" ");
                Logger.e("Check Point", "Status Code " + json);


                // A null json on a 200 response throws inside the try and lands in the catch,
                // which shows the unknown-error toast.
                if(status.getCode() == 200){
                    try {
                        Logger.d(THIS_FILE, json.getString("rcode")+" "+json.getString("rdesc"));
                        if(json.getString("rcode").equalsIgnoreCase("1")){
                            progressBar.setVisibility(View.GONE);
                            Logger.d("Check Point", "otp: "+otp);
                            // Returns both the code and the number to the caller.
                            finishWithResult(otp);
                        }else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(),
                                    R.string.verification_enter_invalid_pin, Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Unknown error occurred", Toast.LENGTH_LONG).show();
                    }
                }else{
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_LONG).show();
                }

            }
        }.header("x-app-key", "YOUR_APP_KEY"));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Finishes only when msisdn is non-empty per EmptyCheck. Otherwise the activity stays open and
     * sets no result. This overload returns just the number.
     */
    private void finishWithResult(){
        if(!EmptyCheck.isEmpty(msisdn)){
            Intent intent = new Intent();
            intent.putExtra("phoneNumber", msisdn);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Same rule as the one-argument overload, but it also puts the validated code under "otp".
     */
    private void finishWithResult(String otp){
        if(!EmptyCheck.isEmpty(msisdn)){
            Intent intent = new Intent();
            intent.putExtra("otp", otp);
            intent.putExtra("phoneNumber", msisdn);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Signs in to Firebase with the credential and hides the progress bar on completion. Success
     * finishes with the number only, and failure shows the exception message.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                progressBar.setVisibility(View.GONE);
                if (task.isSuccessful()) {
                    finishWithResult();

                } else {
                    Toast.makeText(VerifyPhoneActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns a value from 10000 to 29999. 1 + nextInt(2) is 1 or 2, scaled by 10000, plus 0 to
     * 9999. For example, draws of 1 and 345 give 2*10000+345 = 20345.
     */
    private int gen() {
        SecureRandom r = new SecureRandom();
        return ((1 + r.nextInt(2)) * 10000 + r.nextInt(10000));
    }
    private void sendVerificationCode(String mobile) {
        // Each call makes a new pin and overwrites the field, so validation always pairs the typed
        // code with the latest request's pin.
        String code_ = String.valueOf(gen());
        code = code_;
        Map<String, Object> params = new HashMap<String, Object>();
        MCrypt mCrypt = new MCrypt();

        params.put("op", "getOTC");
        // Hashes a fixed prefix joined with the number and the pin.
        String DTL = "GARAM"+"danCUKA"+mobile+code_;
        try {
            MessageDigest mdi = MessageDigest.getInstance("SHA-1");
            mdi.update(DTL.getBytes());
            byte[] m = mdi.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<m.length;i++) {
                // Masking with 0xff keeps negative bytes as 0 to 255 before hex conversion.
                // Single-digit results get a leading zero, so 0x0a becomes "0a" and each byte
                // gives two characters.
                String hex=Integer.toHexString(0xff & m[i]);
                if(hex.length()==1) hexString.append('0');
                hexString.append(hex);
            }
            hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        params.put("msisdn", mobile);
        params.put("pin",code_);
        try {
            Integer appVersionCode = 81;
            if (appVersionCode != null && appVersionCode != 0){
                params.put("app_version", appVersionCode);
            } else {
                Integer com_version_code = AppVersionCheck.getVersion(this);
                if (com_version_code != 0 || com_version_code != null){
                    params.put("app_version", com_version_code);
                } else {
                    params.put("app_version", 52);
                }
            }
        }catch (Exception e){
            Logger.d(THIS_FILE, e.getMessage());
            params.put("app_version", 52);
        }

        // Recreated on every send; verifyCode later reuses this instance.
        aq            = new AQuery(this);
        Logger.e("Check Point", params.toString());

        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                Logger.d(THIS_FILE, WebURL.otc_url);
                Logger.d("Tracer", "URL " + url+" "+json+" "+status);

                Logger.d(THIS_FILE, "trace params " + params.toString());
                Logger.d(THIS_FILE, "trace Status Error " + status.getError()+"  "+status.getCode());
                Logger.d(THIS_FILE, "trace Status Message " + status.getMessage());
                Logger.d(THIS_FILE, url + " ");
                Logger.d("Check Point", "json "+json);
                // A non-200 status only shows a toast. isCodeSend stays true, so a retry is done
                // with the resend button.
                if(status.getCode() != 200){
                    Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_LONG).show();
                }else{
                    Logger.d(THIS_FILE, "trace  After pin : " + json.toString());
                    try {

                        // rcode "1" means the backend accepted the request. Otherwise rdesc, when
                        // present and not JSON null, is shown to the user.
                        if (json.getString("rcode").equalsIgnoreCase("1")) {
                            Toast.makeText(VerifyPhoneActivity.this, "Code has been sent", Toast.LENGTH_LONG).show();
                        } else if (!json.isNull("rdesc")) {
                            Toast.makeText(getApplicationContext(),"Error - "+json.getString("rdesc"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Unknown error occurred", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }.header("x-app-key", "YOUR_APP_KEY"));
    }

    private void callApi(String otp){

    }
}
