package cz.dorvezo.softphone.message.handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * Watches a request sent to the server as a message (e.g. a remote delete) and reports once its result is known:
 * each change of the observed live data checks the result of the message.
 */
abstract class ResultMessageObserver<T> implements Observer<T> {
    private final MessageEvent mMessageEvent;

    ResultMessageObserver(MessageEvent messageEvent) {
        mMessageEvent = messageEvent;
    }

    @Override
    public void onChanged(T value) {
        Event event = mMessageEvent != null ? Instance.Events.load(mMessageEvent.getEventId()) : null;
        if (event == null) {
            onComplete(false);
            return;
        }
        switch (event.getResult()) {
            case MessageEvent.Result.SENT:
                onComplete(true);
                break;
            case MessageEvent.Result.FAILED:
                onComplete(false);
                break;
            default:
                break;
        }
    }

    protected void unregister(LiveData<T> liveData) {
        liveData.removeObserver(this);
    }

    public abstract void onComplete(boolean success);
}
