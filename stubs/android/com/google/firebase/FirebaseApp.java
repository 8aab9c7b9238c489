// Stand-in for Firebase's FirebaseApp (stubs/): Firebase services can't run here, so this only
// keeps the application context that the other stand-ins use.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
