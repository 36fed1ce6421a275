// Stand-in for the Firebase Authentication Android client (com.google.firebase.auth), which no registry
// here serves; see FirebaseAuth.java and the README. It is a sign-in service and is not rebuilt.
package com.google.firebase.auth;

/**
 * How emailed links are built. The stand-in's links use the url and handleCodeInApp; the other
 * settings only steer which app a real link opens, so they are taken and not kept.
 */
public class ActionCodeSettings {
    private final String url;
    private final boolean handleCodeInApp;

    private ActionCodeSettings(Builder builder) {
        url = builder.url;
        handleCodeInApp = builder.handleCodeInApp;
    }

    public static Builder newBuilder() { return new Builder(); }

    public String getUrl() { return url; }

    public boolean canHandleCodeInApp() { return handleCodeInApp; }

    public static class Builder {
        private String url;
        private boolean handleCodeInApp;

        public Builder setUrl(String url) { this.url = url; return this; }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) { this.handleCodeInApp = handleCodeInApp; return this; }

        public Builder setDynamicLinkDomain(String domain) { return this; }

        public Builder setIOSBundleId(String bundleId) { return this; }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) { return this; }

        public ActionCodeSettings build() { return new ActionCodeSettings(this); }
    }
}
