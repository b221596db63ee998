/*
 * Base for the app's activities. onCreate applies the ImmersionBar status bar and then, unless the
 * subclass's initBefore returns true, inflates getLayoutResID, binds ButterKnife views and calls
 * init, in that order. Each activity owns one reusable progress dialog and one toast, reuses them
 * across calls and cleans them up in onDestroy. Every activity except SplashActivity registers on
 * the default EventBus while resumed and unregisters on pause. Further helpers block touches,
 * start activities with a custom animation and skip UI work once the activity is finishing or
 * destroyed.
 */
package com.rennevan.xfvpn.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gyf.barlibrary.ImmersionBar;
import com.rennevan.xfvpn.R;
import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.view.RoundProgressDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Class Purpose:  <br/>
 * 基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private Unbinder unbinder;
    protected RoundProgressDialog mRoundProgressDialog;
    protected Toast mRoundToast;
    /**
     * When false, onDestroy leaves the last toast showing after the activity ends.
     */
    private boolean cancelRoundToast = true;
    protected View mContentView;
    /**
     * Backs isDestroyed on API levels below 17, where the framework method does not exist.
     */
    private boolean mIsDestoryed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImmersionBar();

        // True means the subclass did its own setup: no layout, no binding and no init happen, and
        // unbinder stays null.
        if (!initBefore()) {
            int resId = getLayoutResID();
            // A resource id of 0 skips setContentView, but ButterKnife still binds against
            // whatever view the activity already has.
            if (resId != 0) {
                mContentView = getLayoutInflater().inflate(resId, null);
                setContentView(mContentView);
            }
            unbinder = ButterKnife.bind(this);

            init();
        }
    }

    /***********状态栏***********/
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .init();
    }

    public void destoryImmersionBar() {
        ImmersionBar.with(this).destroy();
    }

    /**
     * 前置初始化
     *
     * @return true 不走以下源码
     */
    public abstract boolean initBefore();

    public abstract int getLayoutResID();

    public abstract void init();

    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists from API 17 on; older devices fall back to the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        }

        return mIsDestoryed;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destoryImmersionBar();
        if (mRoundToast != null && cancelRoundToast) {
            mRoundToast.cancel();

        }
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (mRoundProgressDialog != null && mRoundProgressDialog.isShowing()) {
            mRoundProgressDialog.dismiss();
        }
        mIsDestoryed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check compares exact class names, so only SplashActivity itself is excluded, not its
        // subclasses.
        if (!getClass().getName().equals(SplashActivity.class.getName())) {
            // EventBus throws EventBusException when the subscriber is already registered or
            // declares no @Subscribe methods; swallowing it lets such activities resume normally.
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!getClass().getName().equals(SplashActivity.class.getName())) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void startActivityByAnim(Intent intent) {
        try {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.lib_enter_in, R.anim.lib_enter_out);
            ActivityCompat.startActivity(this, intent, options.toBundle());
        } catch (Exception exception) {
            startActivity(new Intent(intent));
        }
    }

    public void setCancelRoundToast(boolean cancel) {
        cancelRoundToast = cancel;
    }

    public void disableClick() {
        // FLAG_NOT_TOUCHABLE makes the window ignore all touches until enableClick clears it, so
        // the two calls must be paired.
        if (getWindow() != null)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void enableClick() {
        if (getWindow() != null)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public Context getCurrentContext() {
        return this;
    }

    public void showMessageByRoundToast(String msg) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Null or empty messages are ignored; otherwise Common.showMessage is given the current
        // toast and its return value is kept for the next call.
        if (!TextUtils.isEmpty(msg)) {
            mRoundToast = Common.showMessage(this, mRoundToast, msg);
        }
    }

    public void showDialogByProgressDialog(String msg) {
        showDialogByProgressDialog(msg, null);
    }

    public RoundProgressDialog getRoundProgressDialog(String msg, DialogInterface.OnCancelListener cancelListener) {
        initRoundProgressDialog(msg, cancelListener);
        return mRoundProgressDialog;
    }

    private void initRoundProgressDialog(String msg, DialogInterface.OnCancelListener cancelListener) {
        // The first call creates the dialog and later calls reconfigure the same instance; it is
        // cancelable only when a cancel listener is given.
        if (mRoundProgressDialog == null) {
            mRoundProgressDialog = RoundProgressDialog.getInstance(this, msg, cancelListener != null, cancelListener);
        } else {
            RoundProgressDialog.setCancel(mRoundProgressDialog, cancelListener != null);
            mRoundProgressDialog.setOnCancelListener(cancelListener);
            mRoundProgressDialog.setMessage(msg);
        }
    }

    public void showDialogByProgressDialog(String msg, DialogInterface.OnCancelListener cancelListener) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        initRoundProgressDialog(msg, cancelListener);
        // Calling again while the dialog is shown only updates its message, cancelability and
        // listener.
        if (!mRoundProgressDialog.isShowing()) {
            mRoundProgressDialog.show();
        }
    }

    public void cancelByProgressDialog() {

        if (mRoundProgressDialog != null && mRoundProgressDialog.isShowing()) {
            // cancel also fires the OnCancelListener set earlier, which dismissByProgressDialog
            // does not do.
            mRoundProgressDialog.cancel();
        }
    }

    public void dismissByProgressDialog() {

        if (mRoundProgressDialog != null && mRoundProgressDialog.isShowing()) {
            mRoundProgressDialog.dismiss();
        }
    }

}
