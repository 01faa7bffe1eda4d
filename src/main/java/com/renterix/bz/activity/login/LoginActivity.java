/*
 * Signs the user in with a mobile number and a password. A tap on the button runs login(), which
 * checks the fields and builds a LOGIN request: its jdata is the Gson JSON of a LoginRequestEntity
 * that carries the app_id and app_token of a new BaseRequestEntity. login() then posts that
 * request through xUtils. The button stays disabled from the post until onFinished, so only one
 * request is in flight. The reply string goes to handleLoginResult, which parses it into the
 * private LoginResponse shape. It then either stores the credentials and opens MainActivity, or
 * shows a toast. The password is held in a final local so that the callback can store the value
 * that was sent.
 */
package com.renterix.bz.activity.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renterix.bz.R;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.base.BaseActivity;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.net.requst.BaseRequestEntity;
import com.renterix.bz.net.requst.LoginRequestEntity;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.PrefUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Mobile and password login. On success the openid ("username"), the password and the token
 * ("phone_token") are stored and the main screen opens; otherwise the server's message is shown.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    private EditText mobileEdit;
    private EditText passwordEdit;
    private Button loginButton;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_tool_bar_title)).setText("手机号登录");
        mobileEdit = (EditText) findViewById(R.id.et_login_mobile);
        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        loginButton = (Button) findViewById(R.id.btn_login);
    }

    @Override
    protected void initData() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        // The mobile number is trimmed but the password is taken exactly as typed, so spaces in or
        // around it are sent.
        String mobile = mobileEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        // If either field is empty, the method shows a toast and sends no request. A mobile number
        // made only of spaces counts as empty once it is trimmed.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
            AppUtils.showToast(MyApplication.getAppContext(), "请输入手机号和密码");
            return;
        }
        BaseRequestEntity baseRequest = new BaseRequestEntity();
        LoginRequestEntity loginRequest = new LoginRequestEntity(baseRequest.getApp_id(), baseRequest.getApp_token(),
                new LoginRequestEntity.LoginMBData(mobile, password));
        loginRequest.setOpt_type("mobile");
        RequestParams params = new RequestParams(AppUrl.APP_LOG_URL);
        params.addBodyParameter("opttype", "LOGIN");
        // The whole request travels as one form field, jdata, which holds the JSON; opttype names
        // the operation.
        params.addBodyParameter("jdata", new Gson().toJson(loginRequest));
        // one request at a time
        loginButton.setEnabled(false);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d(TAG, "login result = " + result);
                handleLoginResult(result, password);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network or HTTP failure shows the exception message; onFinished still runs
                // afterwards and re-enables the button.
                AppUtils.showToast(MyApplication.getAppContext(), "登录失败:" + ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // xUtils calls this after success, error or cancel alike, so the button is
                // re-enabled on every path.
                loginButton.setEnabled(true);
            }
        });
    }

    private void handleLoginResult(String result, String password) {
        LoginResponse response;
        try {
            // Malformed text makes Gson throw a RuntimeException, which is caught below; an empty
            // reply makes fromJson return null, which is handled next.
            response = new Gson().fromJson(result, LoginResponse.class);
        } catch (RuntimeException e) {
            AppUtils.showToast(MyApplication.getAppContext(), "登录失败:" + e.getMessage());
            return;
        }
        if (response == null) {
            AppUtils.showToast(MyApplication.getAppContext(), "登录失败");
        } else if ("ok".equals(response.ret) && response.datas != null) {
            // If openid or token is absent from datas, Gson leaves it null and null is what gets
            // stored.
            PrefUtils.putString(MyApplication.getAppContext(), "username", response.datas.openid);
            PrefUtils.putString(MyApplication.getAppContext(), "password", password);
            PrefUtils.putString(MyApplication.getAppContext(), "phone_token", response.datas.token);
            startActivity(new Intent(this, MainActivity.class));
            // finish() takes the login screen off the back stack, so going back from MainActivity
            // does not return here.
            finish();
        } else {
            AppUtils.showToast(MyApplication.getAppContext(), response.msg != null ? response.msg : "登录失败");
        }
    }

    /**
     * The LOGIN answer: {"ret":"ok","msg":..,"datas":{"openid":..,"token":..}} or {"ret":"fail","msg":..}.
     */
    private static class LoginResponse {
        /**
         * Field names must match the JSON keys, because Gson maps them by name; a renamed field
         * would always stay null.
         */
        String ret;
        String msg;
        LoginData datas;

        private static class LoginData {
            String openid;
            String token;
        }
    }
}
