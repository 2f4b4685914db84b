/*
 * Supplies the Cast framework with session options. It uses the receiver application ID from a
 * string resource, or a fixed fallback ID when that resource is empty. It enables reconnection and
 * saved-session resume, and stops the receiver when a session ends.
 */
package com.quadanex.covery;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        String receiver = context.getString(R.string.cast_receiver_id);

        return new CastOptions.Builder()
                .setReceiverApplicationId(receiver.isEmpty()
                        ? "CC1AD845"
                        : receiver)
                .setEnableReconnectionService(true)
                .setResumeSavedSession(true)
                .setCastMediaOptions(null)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means no session providers beyond the default Cast one.
        return null;
    }
}
