package jh;

/**
 * How a sign-in request ended, for the screen to show: the server's answer (result: whether the
 * request had timed out), no network, or a disabled authenticator (result: the message).
 */
public class AuthFlowState {
    public static final int COMPLETED = 0;
    public static final int NETWORK_UNAVAILABLE = 1;
    public static final int DISABLED = 2;

    private final int state;
    private final Object result;
    private final String disabledDuration;

    public AuthFlowState(int state, Object result, String disabledDuration) {
        this.state = state;
        this.result = result;
        this.disabledDuration = disabledDuration;
    }

    public int getState() {
        return state;
    }

    public Object getResult() {
        return result;
    }

    /** Until when the authenticator stays disabled; "" when not known. */
    public String getDisabledDuration() {
        return disabledDuration == null ? "" : disabledDuration;
    }
}
