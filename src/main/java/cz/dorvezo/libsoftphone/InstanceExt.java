/*
 * Static helpers over Instance.Calls: the hold-state methods read a call's hold flags through
 * Instance.Calls.isHeld and map them to booleans or to caller-chosen values, while Conferences
 * turns the conference list and each conference's call array into one stream that the filter,
 * lookup and iteration methods narrow down. No state is kept here, so every call asks Instance
 * again. The conference IDs are read when a stream is built, but each conference's calls are
 * fetched only when the stream reaches that conference.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

// Complementary functionality to Instance
@SuppressWarnings("java:S1118")
public final class InstanceExt
{
    private InstanceExt()
    {
        // utility class
    }

    // Split by namespace
    public static final class Calls
    {
        private Calls()
        {
            // utility class
        }

        public static Call.HoldStates getHoldStates(CallEvent event)
        {
            return Instance.Calls.isHeld(event);
        }

        /**
         * Reads the hold states from the event once, then applies the same selection rules as the
         * HoldStates overload.
         */
        public static <T> T formatHoldStates(
                CallEvent event,
                Supplier<T> locallyHeldSupplier,
                Supplier<T> remotelyHeldSupplier,
                Supplier<T> bothHeldSupplier,
                Supplier<T> notHeldSupplier,
                T defaultValue)
        {
            return formatHoldStates(
                    getHoldStates(event),
                    locallyHeldSupplier,
                    remotelyHeldSupplier,
                    bothHeldSupplier,
                    notHeldSupplier,
                    defaultValue
            );
        }

        /**
         * Branches are tried in a fixed order: both held, locally held, remotely held, then not
         * held. A null supplier is skipped, not called, so control falls to the next branch. For
         * example, with both flags set, a null bothHeldSupplier and a non-null
         * locallyHeldSupplier, the local supplier's value is returned. defaultValue is returned
         * only when no branch has both a matching state and a supplier.
         */
        public static <T> T formatHoldStates(
                Call.HoldStates holdStates,
                Supplier<T> locallyHeldSupplier,
                Supplier<T> remotelyHeldSupplier,
                Supplier<T> bothHeldSupplier,
                Supplier<T> notHeldSupplier,
                T defaultValue)
        {
            if (holdStates.isLocallyHeld() && holdStates.isRemotelyHeld() && bothHeldSupplier != null)
            {
                return bothHeldSupplier.get();
            }
            else if (holdStates.isLocallyHeld() && locallyHeldSupplier != null)
            {
                return locallyHeldSupplier.get();
            }
            else if (holdStates.isRemotelyHeld() && remotelyHeldSupplier != null)
            {
                return remotelyHeldSupplier.get();
            }
            else if (!holdStates.isLocallyOrRemotelyHeld() && notHeldSupplier != null)
            {
                return notHeldSupplier.get();
            }
            else
            {
                return defaultValue;
            }
        }

        /**
         * Each of these three methods fetches the hold states anew, so calling two of them in a
         * row makes two separate queries.
         */
        public static boolean isLocallyHeld(CallEvent event)
        {
            return getHoldStates(event)
                    .isLocallyHeld();
        }

        public static boolean isRemotelyHeld(CallEvent event)
        {
            return getHoldStates(event)
                    .isRemotelyHeld();
        }

        public static boolean isLocallyOrRemotelyHeld(CallEvent event)
        {
            return getHoldStates(event)
                    .isLocallyOrRemotelyHeld();
        }

        // Split by namespace
        public static final class Conferences
        {
            private Conferences()
            {
                // utility class
            }

            /**
             * flatMap is lazy, so getCalls runs for a conference only when the stream is consumed
             * that far. A short-circuiting operation such as findFirst can therefore skip later
             * conferences.
             */
            public static Stream<CallEvent> getAllCalls()
            {
                return Arrays.stream(Instance.Calls.Conferences.list())
                        .flatMap(id -> Arrays.stream(Instance.Calls.Conferences.getCalls(id)));
            }

            public static Stream<CallEvent> getAllCalls(String conferenceID)
            {
                return Arrays.stream(Instance.Calls.Conferences.getCalls(conferenceID));
            }

            public static Stream<CallEvent> filterCalls(Predicate<? super CallEvent> predicate)
            {
                return getAllCalls().filter(predicate);
            }

            public static Stream<CallEvent> filterCalls(String conferenceID, Predicate<? super CallEvent> predicate)
            {
                return getAllCalls(conferenceID).filter(predicate);
            }

            public static Optional<CallEvent> filterCall(Predicate<? super CallEvent> predicate)
            {
                return filterCalls(predicate).findFirst();
            }

            public static Optional<CallEvent> filterCall(String conferenceID, Predicate<? super CallEvent> predicate)
            {
                return filterCalls(conferenceID, predicate).findFirst();
            }


            /**
             * Searches every conference in list order and returns the first call whose event ID
             * matches. If the same ID appears in two conferences, the one listed first wins.
             */
            public static Optional<CallEvent> filterCallById(long id)
            {
                return filterCalls(call -> call.getEventId() == id).findFirst();
            }

            public static Optional<CallEvent> filterCallById(String conferenceID, long id)
            {
                return filterCalls(conferenceID, call -> call.getEventId() == id).findFirst();
            }

            /**
             * EnumSet.of wraps the single state so that all state filters share one matching path.
             * Passing a null state throws NullPointerException.
             */
            public static Stream<CallEvent> filterCallsByState(Call.State state)
            {
                return filterCallsByState(EnumSet.of(state));
            }

            public static Optional<CallEvent> filterCallByState(Call.State state)
            {
                return filterCallByState(EnumSet.of(state));
            }

            /**
             * The state is looked up through Instance for each call as the stream is evaluated,
             * not captured in advance. A call is kept only if its current state is in stateSet, so
             * an empty set matches nothing.
             */
            public static Stream<CallEvent> filterCallsByState(EnumSet<Call.State> stateSet)
            {
                return filterCalls(call -> {
                    Call.State callState = Instance.Calls.getState(call);
                    return stateSet.contains(callState);
                });
            }

            /**
             * filterCall ends at the first match, so calls after it are never asked for their
             * state.
             */
            public static Optional<CallEvent> filterCallByState(EnumSet<Call.State> stateSet)
            {
                return filterCall(call -> {
                    Call.State callState = Instance.Calls.getState(call);
                    return stateSet.contains(callState);
                });
            }

            /**
             * Same test as the unscoped version, but only the calls of the given conference are
             * examined.
             */
            public static Stream<CallEvent> filterCallsByState(String conferenceID, EnumSet<Call.State> stateSet)
            {
                return filterCalls(conferenceID, call -> {
                    Call.State callState = Instance.Calls.getState(call);
                    return stateSet.contains(callState);
                });
            }

            public static Optional<CallEvent> filterCallByState(String conferenceID, EnumSet<Call.State> stateSet)
            {
                return filterCall(conferenceID, call -> {
                    Call.State callState = Instance.Calls.getState(call);
                    return stateSet.contains(callState);
                });
            }

            /**
             * Runs eagerly in nested loops, visiting conferences in list order and the calls
             * inside each in array order. The consumer receives the owning conference ID with each
             * call.
             */
            public static void forEachCall(BiConsumer<String, ? super CallEvent> consumer)
            {
                for (String conferenceID : Instance.Calls.Conferences.list())
                {
                    for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceID))
                    {
                        consumer.accept(conferenceID, call);
                    }
                }
            }

            /**
             * The given conferenceID is passed unchanged with every call, so the consumer sees the
             * same pairs as the all-conference version produces for that conference.
             */
            public static void forEachCall(String conferenceID, BiConsumer<String, ? super CallEvent> consumer)
            {
                getAllCalls(conferenceID).forEach(call -> {
                    consumer.accept(conferenceID, call);
                });
            }
        }
    }
}
