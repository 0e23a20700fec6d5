package push;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/** Sets Firebase up in this process, where the app's start-up may not have run (a worker's process). */
public final class FirebaseInitializer {

    private FirebaseInitializer() {
    }

    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
