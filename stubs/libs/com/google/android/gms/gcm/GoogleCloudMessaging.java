// Stand-in for Play services' GoogleCloudMessaging: ids are made on this device and pushes come as broadcasts from the host.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The same device, app and senders always get the same id. */
	public String register(String... senderIds) throws IOException {
		// Makes a name-based UUID locally, without the network call through which GCM gets its id
		// from Google's servers.
		final StringBuilder source = new StringBuilder(context.getPackageName()).append('/')
				.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		for (final String senderId : senderIds) {
			source.append('/').append(senderId);
		}
		return UUID.nameUUIDFromBytes(source.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** No push server keeps the id, so nothing is to be removed. */
	public void unregister() throws IOException {
	}

	/** The type the sender put in "message_type"; a plain message ("gcm") without one. */
	public String getMessageType(Intent intent) {
		final String type = intent.getStringExtra("message_type");
		return (type != null) ? type : "gcm";
	}
}
