// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    private final String displayName;
    private final Uri photoUri;

    private UserProfileChangeRequest(Builder builder) {
        displayName = builder.displayName;
        photoUri = builder.photoUri;
    }

    public String getDisplayName() { return displayName; }

    public Uri getPhotoUri() { return photoUri; }

    public static class Builder {
        private String displayName;
        private Uri photoUri;

        /**
         * Unlike Firebase, this stub keeps no flag, so a name set to null reads the same as one
         * never set.
         */
        public Builder setDisplayName(String displayName) { this.displayName = displayName; return this; }

        public Builder setPhotoUri(Uri photoUri) { this.photoUri = photoUri; return this; }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(this); }
    }
}
