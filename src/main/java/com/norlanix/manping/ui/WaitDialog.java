/*
 * Shows a spinner progress dialog while a WaitCallBack's doWork runs on a new background thread,
 * then calls doFinal on the handler's thread and has DialogManager dismiss the dialog. Work moves
 * through handler messages: DO_WORK starts the thread, the thread sends DO_FINAL with the result
 * in arg1, and DO_SHOW displays the dialog later. show() displays at once and then queues the
 * work, while delayShow queues the work immediately and the display 50 ms later. The context and
 * callback builds register the dialog with DialogManager; the no-argument build does not.
 */
package com.norlanix.manping.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.util.CommonUtils;

public class WaitDialog extends ProgressDialog {
    private final int DO_WORK = 1;
    private final int DO_FINAL = 2;
    private final int DO_SHOW = 3;

    /**
     * The no-argument Handler uses the looper of the thread that constructs the dialog, so
     * DO_FINAL and DO_SHOW are handled there; only doWork runs on the spawned thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DO_WORK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        // With no callback, the result stays false, and the dialog still goes
                        // through DO_FINAL and dismissal.
                        if (mCallBack != null) {
                            success = mCallBack.doWork(mContext, mObject1, mObject2);
                        }
                        // The result travels in arg1: 1 for true and 0 for false, which DO_FINAL
                        // turns back into a boolean.
                        mHandler.sendMessage(mHandler.obtainMessage(DO_FINAL, success ? 1 : 0, 0, null));
                    }
                }).start();
            } else if (msg.what == DO_FINAL) {
                if (mCallBack != null) {
                    mCallBack.doFinal(mContext, mObject1, mObject2, msg.arg1 == 1 ? true : false);
                }
                // Dismissal goes through DialogManager, where build registered the dialog.
                DialogManager.getInstance().dismiss(WaitDialog.this);
            } else if (msg.what == DO_SHOW) {
                // Calls the superclass show directly, because the overridden show would queue
                // another DO_WORK.
                WaitDialog.super.show();
            }
        }
    };

    private Context mContext;
    private Object mObject1;
    private Object mObject2;
    private WaitCallBack mCallBack;

    public static interface WaitCallBack {
        public boolean doWork(Context context, Object obj1, Object obj2);
        public void doFinal(Context context, Object obj1, Object obj2, boolean success);
    }

    private WaitDialog(Context context, String message, WaitCallBack callBack, Object obj) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (message != null) setMessage(message);
        mContext = context;
        mCallBack = callBack;
        mObject1 = obj;
        mObject2 = null;
    }

    public static WaitDialog build(Context context, String message, WaitCallBack callBack, Object obj) {
        // The dialog is created on the parent context that DialogManager resolves, but it is
        // registered under the caller's context.
        WaitDialog dialog = new WaitDialog(DialogManager.getParentContext(context), message, callBack, obj);
        DialogManager.getInstance().add(context, dialog);
        return dialog;
    }

    public static WaitDialog build(Context context, int resId, WaitCallBack callBack, Object obj) {
        return build(context, context.getResources().getString(resId), callBack, obj);
    }

    /**
     * This build skips DialogManager registration and leaves the message, callback and data unset,
     * so callers are expected to use the setters before showing it.
     */
    public static WaitDialog build(Context context) {
        context = DialogManager.getParentContext(context);
        return new WaitDialog(context, null, null, null);
    }

    public WaitDialog setPromptString(String promptString) {
        setMessage(promptString);
        return this;
    }

    public WaitDialog setPromptString(int resId) {
        setMessage(mContext.getResources().getString(resId));
        return this;
    }

    public WaitDialog setCallBack(WaitCallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    public WaitDialog setData(Object obj) {
        mObject1 = obj;
        return this;
    }

    public WaitDialog setData1(Object obj) {
        mObject2 = obj;
        return this;
    }

    /**
     * A failing show is only logged, and the work is queued regardless.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            CommonUtils.LOGD(Log.getStackTraceString(e));
        }
        mHandler.sendMessage(mHandler.obtainMessage(DO_WORK));
    }

    public void delayShow() {
        mHandler.sendMessage(mHandler.obtainMessage(DO_WORK));
        // Work starts right away, while the dialog appears only after 50 ms of uptime, unless
        // cancel removes the pending DO_SHOW first.
        mHandler.sendMessageAtTime(mHandler.obtainMessage(DO_SHOW), SystemClock.uptimeMillis() + 50);
    }

    @Override
    public void cancel() {
        // Cancels only a visible dialog, but always drops a pending delayed show; it does not stop
        // a doWork thread that is already running.
        if (isShowing()) {
            super.cancel();
        }
        mHandler.removeMessages(DO_SHOW);
    }
}
