/*
 * Filters broadcasts to the SMS Retriever action and, when the status in the extras reports
 * success, passes the message text to the registered listener. The listener has to be set before
 * the broadcast arrives. Without a listener, or with any other status, the message is dropped.
 */
package com.fendatro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast and hands the message text to the listener.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Only one listener is held: setting another replaces it, and null turns delivery off.
     */
    private OnSmsReceiveListener onSmsReceiveListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS && onSmsReceiveListener != null) {
                onSmsReceiveListener.onReceive(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
            }
        }
    }

    public void setOnSmsReceiveListener(OnSmsReceiveListener onSmsReceiveListener) {
        this.onSmsReceiveListener = onSmsReceiveListener;
    }

    public interface OnSmsReceiveListener {
        void onReceive(String message);
    }
}
