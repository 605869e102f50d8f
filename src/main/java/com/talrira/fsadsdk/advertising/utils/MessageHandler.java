/*
 * While no activity is attached, incoming messages are copied into a buffer; once resume attaches
 * one, the buffered messages are sent back through this handler and reach processMessage in the
 * order they were buffered. The handler starts with no activity, so messages that arrive before
 * the first resume are held.
 */
package com.talrira.fsadsdk.advertising.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates message handler logic so that ad provider messages get buffered and processed on a
 * pause/resume condition for Android user-event lifecycles
 */
public abstract class MessageHandler extends Handler {
    private final List<Message> mMessageQueueBuffer = Collections.synchronizedList(new ArrayList<Message>());
    private Activity activity;

    @Override
    public final synchronized void handleMessage(Message msg) {
        if (activity == null) {
            // A copy is stored because Android recycles the original Message once handleMessage
            // returns.
            Message msgCopy = new Message();
            msgCopy.copyFrom(msg);
            AdUtils.log("Paused, storing messages");
            mMessageQueueBuffer.add(msgCopy);
        } else {
            AdUtils.log("not paused, processing messages");
            processMessage(activity, msg);
        }
    }

    public final synchronized void pause() {
        activity = null;
    }

    protected abstract void processMessage(Activity activity, Message msg);

    public final synchronized void resume(Activity activity) {
        this.activity = activity;
        // Messages are re-sent rather than processed here, so they arrive later through
        // handleMessage; a pause before then buffers them again.
        while (mMessageQueueBuffer.size() > 0) {
            Message msg = mMessageQueueBuffer.get(0);
            mMessageQueueBuffer.remove(0);
            sendMessage(msg);
        }
    }
}
