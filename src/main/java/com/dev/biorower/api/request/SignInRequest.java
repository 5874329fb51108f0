/*
 * Signs a user in with email and password and keeps the returned authentication token. prepare
 * builds the whole body up front instead of streaming it. onRequestSent maps the status code to
 * priority, and the getters expose the token and password afterwards.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.dev.biorower.R;
import com.dev.biorower.firmware.HttpRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SignInRequest extends HttpRequest {
    protected String email;
    protected String password;
    protected String authToken;

    public SignInRequest(Context context, String email, String password) {
        super(context);

        this.path = "api/v1/users";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.progressMessage = context.getResources().getString(R.string.SigningIn2);

        this.email = email;
        this.password = password;
        this.authToken = "";
    }

    @Override
    public boolean prepare() {
        // TextUtils.isEmpty treats null and "" alike, so a missing email or password makes prepare
        // return false and no body is set.
        if(super.prepare() && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)){
            // JSONObject.quote escapes quotes and backslashes, so the credentials stay valid JSON.
            // getBytes uses the platform default charset.
            body = ("{\"emailAddress\":"+JSONObject.quote(email)+",\"password\": "+ JSONObject.quote(password) +"}").getBytes();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();

        switch (responseCode){
            case 200:
                try {
                    final JSONObject jObject = (JSONObject)new JSONTokener(responseBody).nextValue();
                    if(jObject != null){
                        // authToken stays "" unless this key is read.
                        authToken = jObject.getString("authenticationToken");
                        priority = 1;
                    }
                }
                catch (Exception e) {
                }
                break;
            // Rejections are told apart only by priority: 10 for 403 and 11 for 409. Other codes
            // leave priority unchanged.
            case 403:
                priority = 10;
                break;
            case 409:
                priority = 11;
                break;
            default:
                break;
        }
    }

    public String getAuthToken() {
        return authToken;
    }
    public String getPassword(){
        return password;
    }
}
