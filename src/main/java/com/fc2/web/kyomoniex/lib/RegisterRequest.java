/*
 * Bundles the owner, context and sender id into the single argument RegisterTask receives.
 */
package com.fc2.web.kyomoniex.lib;

import android.content.Context;

final class RegisterRequest {
    final GcmRegistration owner;
    Context context;
    String senderId;

    RegisterRequest(GcmRegistration owner,
        Context context,
        String senderId) {
        this.owner = owner;
        this.context = context;
        this.senderId = senderId;
    }
}
