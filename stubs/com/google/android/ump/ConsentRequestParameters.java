// Stand-in for com.google.android.ump.ConsentRequestParameters (User Messaging Platform SDK,
// com.google.android.ump:user-messaging-platform). It carries no settings.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
