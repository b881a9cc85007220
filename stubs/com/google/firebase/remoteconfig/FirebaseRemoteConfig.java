// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config). No service is reached:
// every parameter has Remote Config's own default value, 0 for numbers and false for booleans.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Every key gives 0 here; the real method returns the activated or in-app default value for
     * the key and falls back to 0 only when neither is set.
     */
    public double getDouble(String key) {
        return 0;
    }

    public boolean getBoolean(String key) {
        return false;
    }
}
