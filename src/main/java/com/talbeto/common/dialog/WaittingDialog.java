package com.talbeto.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A plain spinner shown while the app waits.
 */
public class WaittingDialog extends Dialog {
    public WaittingDialog(Context context, boolean cancelable) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(cancelable);
    }
}
