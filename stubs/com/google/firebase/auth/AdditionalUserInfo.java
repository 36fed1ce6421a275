// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

import java.util.Map;

/** How a sign-in went: the provider used and whether it made the account; no provider profile here */
public class AdditionalUserInfo {
    private final String providerId;
    private final boolean newUser;

    AdditionalUserInfo(String providerId, boolean newUser) {
        this.providerId = providerId;
        this.newUser = newUser;
    }

    public String getProviderId() { return providerId; }

    public String getUsername() { return null; }

    public Map<String, Object> getProfile() { return null; }

    public boolean isNewUser() { return newUser; }
}
