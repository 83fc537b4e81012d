/*
 * Non-cancelable form that takes a name and an ID number, posts them with the stored uid to the
 * real-name URL, and on success saves the age from the reply through AppConfig.setRealAge before
 * it closes. The listener is then called through the given Handler, so it runs on that handler's
 * thread after the dialog is gone. On failure the dialog stays open with a toast, and the user can
 * correct the input and submit again.
 */
package com.talbeto.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.talbeto.comic.R;
import com.talbeto.common.apis.ApiUtils;
import com.talbeto.common.apis.HttpUtils;
import com.talbeto.common.apis.Response;
import com.talbeto.common.apis.ResponseResult;
import com.talbeto.common.apis.entity.RealAuthReq;
import com.talbeto.common.config.AppConfig;

/**
 * Asks the user's name and ID number and posts them to the real-name check. On success the age
 * it gives is stored for RealNameHelper and the listener is told.
 */
public class RealNameDialog extends Dialog {
    public interface RealNameDialogListener {
        void onSuccessAuth();
    }

    private final Handler handler;
    private final RealNameDialogListener listener;

    public RealNameDialog(Context context, Handler handler, RealNameDialogListener listener) {
        super(context);
        this.handler = handler;
        this.listener = listener;
        setContentView(R.layout.dialog_real_name);
        // The user cannot back out; only a passed check closes the dialog.
        setCancelable(false);
        findViewById(R.id.real_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        String name = ((EditText) findViewById(R.id.real_name)).getText().toString().trim();
        String idcard = ((EditText) findViewById(R.id.real_id_number)).getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty and no
        // request is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idcard)) {
            Toast.makeText(getContext(), "请输入姓名和身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpUtils.post(new RealAuthReq(AppConfig.getUid(), name, idcard), JSONObject.class, ApiUtils.getRealNameUrl(), new Response() {
            @Override
            public void onSuccess(ResponseResult data) {
                JSONObject result = (JSONObject) data.getData();
                // A reply with no data still counts as passed and stores age 0, which differs from
                // the -1 marker for a user not yet verified; getIntValue also gives 0 when the
                // reply has no age.
                AppConfig.setRealAge(result == null ? 0 : result.getIntValue("age"));
                dismiss();
                handler.post(listener::onSuccessAuth);
            }

            @Override
            public void onError(Integer errCode, String errMsg) {
                // Shows the server's message when there is one, otherwise a fixed fallback text.
                Toast.makeText(getContext(), errMsg == null ? "认证失败" : errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
