package cz.dorvezo.event;

/**
 * {@link EventAggregator} whose aggregate is of the same type as the single events.
 */
public abstract class BatchEventAggregator<T> extends EventAggregator<T, T> {
}
