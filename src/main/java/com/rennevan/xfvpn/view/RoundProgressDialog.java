/*
 * Dialog built in code with no layout file: an indeterminate spinner above a centred message,
 * stacked vertically with 24 dp of padding. getInstance is the usual way in. It applies the cancel
 * rules, the listener and the message, and returns the dialog without showing it.
 */
package com.rennevan.xfvpn.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 圆形进度对话框：转圈加提示文字
 */
public class RoundProgressDialog extends Dialog {
    private final TextView tv_message;

    public RoundProgressDialog(Context context) {
        super(context);
        // Window features must be requested before any content is set, which is why setContentView
        // comes last in this constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 24 dp in pixels, for example 48 px at density 2.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        tv_message = new TextView(context);
        tv_message.setGravity(Gravity.CENTER);
        layout.addView(tv_message);
        setContentView(layout);
    }

    public static RoundProgressDialog getInstance(Context context, String msg, boolean cancelable, OnCancelListener cancelListener) {
        RoundProgressDialog dialog = new RoundProgressDialog(context);
        setCancel(dialog, cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setMessage(msg);
        return dialog;
    }

    public static void setCancel(RoundProgressDialog dialog, boolean cancelable) {
        dialog.setCancelable(cancelable);
        // The back key cancels only when cancelable is true; a touch outside the dialog never
        // cancels it.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setMessage(String msg) {
        tv_message.setText(msg);
        // A null or empty message hides the text view, leaving the spinner on its own.
        tv_message.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }
}
