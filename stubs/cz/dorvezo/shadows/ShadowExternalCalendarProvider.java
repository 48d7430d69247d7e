// Stand-in for the libsoftphone engine's side of ExternalCalendarProvider (its link to the external calendar services).
package cz.dorvezo.shadows;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import cz.dorvezo.chime.ChimeService;
import cz.dorvezo.softphone.chime.calendar.data.CalendarEventsUpdate;
import cz.dorvezo.softphone.chime.calendar.data.CalendarType;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent;
import cz.dorvezo.softphone.chime.calendar.data.LoginState;
import cz.dorvezo.softphone.chime.calendar.data.ProviderState;
import cz.dorvezo.softphone.chime.calendar.providers.ExternalCalendarObserver;
import cz.dorvezo.softphone.chime.calendar.providers.ExternalCalendarProvider;
import cz.dorvezo.softphone.chime.utils.ChimeAccountUtilsKt;

/**
 * The engine's link to an external calendar service ({@link ChimeService}), one per calendar type, shared by the
 * providers of that type. Signing in (refused unless the service accepts the user) and synchronising are
 * asynchronous: the observers hear of the state changes and of the events changed by a synchronisation on the
 * main thread.
 */
@Implements(className = "cz.dorvezo.softphone.chime.calendar.providers.ExternalCalendarProvider")
public class ShadowExternalCalendarProvider {
    private static final class Link {
        LoginState loginState = LoginState.LoggedOut;
        ProviderState providerState = ProviderState.LoggedOut;
        boolean requestPending;
        final List<ExternalCalendarObserver> observers = new ArrayList<>();
    }

    private static final Map<CalendarType, Link> sLinks = new EnumMap<>(CalendarType.class);

    @RealObject
    private ExternalCalendarProvider mRealObject;

    /** Signed out of every calendar for every test. */
    @Resetter
    public static synchronized void reset() {
        sLinks.clear();
    }

    /** The user signed in the calendar service (and synchronised) before the app started: the engine keeps it. */
    public static synchronized void signedIn(CalendarType type, String cloudUsername) {
        if (ChimeService.get().signInCalendar(type, cloudUsername) == null) return;
        ChimeService.get().takeChangedEventIds(type);
        final Link link = sLinks.computeIfAbsent(type, key -> new Link());
        link.loginState = LoginState.LoggedIn;
        link.providerState = ProviderState.Available;
    }

    private Link link() {
        synchronized (ShadowExternalCalendarProvider.class) {
            return sLinks.computeIfAbsent(mRealObject.getCalendarType(), type -> new Link());
        }
    }

    private CalendarType type() {
        return mRealObject.getCalendarType();
    }

    @Implementation
    protected void observeUpdates(ExternalCalendarObserver observer) {
        link().observers.add(observer);
    }

    @Implementation
    protected void cancelObserveUpdates(ExternalCalendarObserver observer) {
        link().observers.remove(observer);
    }

    @Implementation
    protected boolean isRequestPending() {
        return link().requestPending;
    }

    @Implementation
    protected boolean isAvailable() {
        return true;
    }

    @Implementation
    protected ProviderState getProviderState() {
        return link().providerState;
    }

    @Implementation
    protected LoginState getLoginState() {
        return link().loginState;
    }

    @Implementation
    protected void logIn() {
        final Link link = link();
        final String user = ChimeAccountUtilsKt.getCloudUserName();
        if (link.loginState != LoginState.LoggedOut || user == null || user.isEmpty()) return;
        link.loginState = LoginState.LoggingIn;
        link.requestPending = true;
        main().post(() -> {
            link.requestPending = false;
            if (ChimeService.get().signInCalendar(type(), user) == null) {
                logOut();
                return;
            }
            link.loginState = LoginState.LoggedIn;
            sync();
        });
    }

    @Implementation
    protected void logOut() {
        final Link link = link();
        link.loginState = LoginState.LoggedOut;
        link.requestPending = false;
        setState(link, ProviderState.LoggedOut);
    }

    /** Synchronises with the calendar service: the observers get the ids of the events changed since the last time. */
    @Implementation
    protected void sync() {
        final Link link = link();
        if (link.loginState != LoginState.LoggedIn) {
            notifyUpdate(link, new CalendarEventsUpdate(false, new String[0]));
            return;
        }
        setState(link, ProviderState.Syncing);
        link.requestPending = true;
        main().post(() -> {
            link.requestPending = false;
            if (link.loginState != LoginState.LoggedIn) return;
            final String[] changed = ChimeService.get().takeChangedEventIds(type());
            setState(link, ProviderState.Available);
            notifyUpdate(link, new CalendarEventsUpdate(true, changed));
        });
    }

    // The two queries are Kotlin `internal` methods: their JVM names carry the module name (the artifactId).
    @Implementation
    protected ChimeCalendarEvent[] queryEventsNative$cloudsoftphone(String whereClause) {
        if (link().loginState != LoginState.LoggedIn) return new ChimeCalendarEvent[0];
        return ChimeService.get().queryCalendarEvents(type(), whereClause);
    }

    @Implementation
    protected ChimeCalendar[] queryCalendarsNative$cloudsoftphone(String whereClause) {
        if (link().loginState != LoginState.LoggedIn) return new ChimeCalendar[0];
        return ChimeService.get().queryCalendars(type(), whereClause);
    }

    private static void setState(Link link, ProviderState state) {
        link.providerState = state;
        for (ExternalCalendarObserver observer : new ArrayList<>(link.observers)) {
            main().post(() -> observer.onStateChanged(state));
        }
    }

    private static void notifyUpdate(Link link, CalendarEventsUpdate update) {
        for (ExternalCalendarObserver observer : new ArrayList<>(link.observers)) {
            main().post(() -> observer.onEventsUpdated(update));
        }
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }
}
