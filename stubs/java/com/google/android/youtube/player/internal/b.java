// Stand-in for the video SDK's internal argument check b.a(value, message): returns a non-empty
// value, else throws IllegalArgumentException with the message.
package com.google.android.youtube.player.internal;

public final class b {
    private b() {
    }

    public static String a(String value, String message) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
