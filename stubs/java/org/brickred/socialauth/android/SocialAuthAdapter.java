/*
 * Stand-in for SocialAuth for Android's SocialAuthAdapter, which no package registry serves. The
 * providers' sign-in services are not here: it holds no signed-in profile unless a test's own call
 * to signIn gives one, and authorize reports onError otherwise.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumMap;
import java.util.Map;

import org.brickred.socialauth.Profile;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK, LINKEDIN
    }

    /**
     * Static, so a profile set through signIn lasts for the process and every adapter shares it,
     * with no provider session behind it.
     */
    private static final Map<Provider, Profile> signedIn = new EnumMap<Provider, Profile>(Provider.class);

    private final DialogListener listener;
    private Provider current;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    /** The profile that the provider's sign-in would give; null signs out. */
    public static void signIn(Provider provider, Profile profile) {
        signedIn.put(provider, profile);
    }

    public void authorize(Context context, Provider provider) {
        current = provider;
        if (signedIn.get(provider) == null) {
            listener.onError(new SocialAuthError("Not signed in to " + provider.name().toLowerCase(), null));
            return;
        }
        Bundle values = new Bundle();
        values.putString("provider", provider.name().toLowerCase());
        listener.onComplete(values);
    }

    public Profile getUserProfile() {
        return current == null ? null : signedIn.get(current);
    }

    public void signOut(String providerName) {
        signedIn.remove(Provider.valueOf(providerName.toUpperCase()));
    }
}
