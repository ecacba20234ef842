package com.manage.managesdk.messaging;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One message channel per ad (keyed by its controller id) between the ad and its screens. A
 * receiver registers for one message class and gets every message of that class sent on the
 * channel, on the sender's thread.
 */
public class MessageCenter {

    public interface IMessage {
        String getMessage();

        Object getObject();
    }

    public interface IMessageReceiver {
        void onMessage(IMessage message);
    }

    private static final SparseArray<MessageCenter> sInstances = new SparseArray<MessageCenter>();

    private final List<IMessageReceiver> receivers = new ArrayList<IMessageReceiver>();
    private final List<Class<?>> messageClasses = new ArrayList<Class<?>>();

    public static synchronized MessageCenter getInstance(int controllerId) {
        MessageCenter center = sInstances.get(controllerId);
        if (center == null) {
            center = new MessageCenter();
            sInstances.put(controllerId, center);
        }
        return center;
    }

    public synchronized void registerMessageReceiver(IMessageReceiver receiver, Class<?> messageClass) {
        receivers.add(receiver);
        messageClasses.add(messageClass);
    }

    public void sendMessage(IMessage message) {
        List<IMessageReceiver> targets = new ArrayList<IMessageReceiver>();
        synchronized (this) {
            for (int i = 0; i < receivers.size(); i++) {
                if (messageClasses.get(i).isInstance(message)) {
                    targets.add(receivers.get(i));
                }
            }
        }
        for (IMessageReceiver receiver : targets) {
            receiver.onMessage(message);
        }
    }
}
