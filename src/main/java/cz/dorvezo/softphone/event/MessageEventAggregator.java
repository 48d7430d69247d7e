package cz.dorvezo.softphone.event;

import cz.dorvezo.event.EventAggregator;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Batches new messages so that a burst of them is notified at once.
 */
public class MessageEventAggregator extends EventAggregator<MessageEvent, List<MessageEvent>> {

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public List<MessageEvent> aggregate(Collection<MessageEvent> eventList) {
        return new ArrayList<>(eventList);
    }
}
