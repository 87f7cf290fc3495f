package org.linphone.stub;

import org.linphone.core.CallParams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SIP server (registrar and proxy) the SIP engine talks to: in memory, no sockets.
 * It routes messages and calls by username between the app's Core and the endpoints of other
 * stand-ins and tests.
 * <ul>
 * <li>{@code addUser(domain, username, password)} puts a user in the registrar table.
 * <li>{@code register(domain, username, password, endpoint)} binds the endpoint under the username
 * when the table holds that password (false otherwise); {@code unregister(username, endpoint)}.
 * <li>{@code message(from, to, text)} hands the text with a new Call-ID to the endpoint bound under
 * {@code to}; false when nobody is bound there.
 * <li>{@code invite(caller, from, displayName, to, params)} rings the endpoint bound under {@code to}
 * with a new {@link Session} (null when nobody is bound there). The callee calls
 * {@code accept(params or null)} or {@code decline()}; either side {@code terminate()},
 * {@code update(params)} or {@code sendDtmf(itself, digit)}. {@code getParams()} holds the last
 * offer or answer, custom headers included.
 * </ul>
 * Callbacks run on the thread that caused them, outside any lock; onCallChanged reaches both sides
 * after every change. The app's Core only queues what it gets and handles it in Core.iterate().
 */
public final class SipServer {
    private static final Map<String, String> sUsers = new HashMap<>();
    private static final Map<String, Endpoint> sBindings = new HashMap<>();

    public interface Endpoint {
        default void onMessage(String from, String text, String callId) {}

        default void onIncomingCall(Session session) {}

        default void onCallChanged(Session session) {}

        default void onDtmf(Session session, char digit) {}

        default String getUserAgent() {
            return null;
        }
    }

    public static synchronized void addUser(String domain, String username, String password) {
        sUsers.put(username + "@" + domain, password);
    }

    public static synchronized boolean register(String domain, String username, String password, Endpoint endpoint) {
        boolean known = password != null && password.equals(sUsers.get(username + "@" + domain));
        if (known)
            sBindings.put(username, endpoint);
        return known;
    }

    public static synchronized void unregister(String username, Endpoint endpoint) {
        sBindings.remove(username, endpoint);
    }

    private static synchronized Endpoint bound(String username) {
        return sBindings.get(username);
    }

    public static boolean message(String from, String to, String text) {
        Endpoint endpoint = bound(to);
        if (endpoint != null)
            endpoint.onMessage(from, text, UUID.randomUUID().toString());
        return endpoint != null;
    }

    public static Session invite(Endpoint caller, String from, String displayName, String to, CallParams params) {
        Endpoint callee = bound(to);
        if (callee == null)
            return null;

        Session session = new Session(caller, callee, from, displayName, to, params.copy());
        callee.onIncomingCall(session);
        return session;
    }

    public static final class Session {
        public final Endpoint caller;
        public final Endpoint callee;
        public final String from;
        public final String displayName;
        public final String to;
        private CallParams mParams;
        private State mState = State.RINGING;

        private Session(Endpoint caller, Endpoint callee, String from, String displayName, String to, CallParams params) {
            this.caller = caller;
            this.callee = callee;
            this.from = from;
            this.displayName = displayName;
            this.to = to;
            mParams = params;
        }

        public synchronized State getState() {
            return mState;
        }

        public synchronized CallParams getParams() {
            return mParams;
        }

        public void accept(CallParams params) {
            change(State.RINGING, State.ACTIVE, params);
        }

        public void decline() {
            change(State.RINGING, State.ENDED, null);
        }

        public void update(CallParams params) {
            change(State.ACTIVE, State.ACTIVE, params);
        }

        public void terminate() {
            change(null, State.ENDED, null);
        }

        public void sendDtmf(Endpoint sender, char digit) {
            (sender == caller ? callee : caller).onDtmf(this, digit);
        }

        private void change(State expected, State next, CallParams params) {
            synchronized (this) {
                if (mState == State.ENDED || (expected != null && mState != expected))
                    return;
                mState = next;
                if (params != null)
                    mParams = params.copy();
            }
            caller.onCallChanged(this);
            callee.onCallChanged(this);
        }

        public enum State {
            RINGING, ACTIVE, ENDED
        }
    }
}
