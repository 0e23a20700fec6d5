package data;

/** The device's current push token, for the calls that give it to the cloud. */
public final class SecureStore {
    private static final SecureStore INSTANCE = new SecureStore();
    private volatile String token;

    private SecureStore() {
    }

    public static SecureStore getInstance() {
        return INSTANCE;
    }

    public void updateToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
