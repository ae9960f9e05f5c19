/*
 * Runs PushRegistrationManager.unregisterAll on an AsyncTask worker thread, using the first
 * Context passed to execute. An IOException goes to onError as code 3, which shows a failure
 * notification.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

class GcmUnregisterTask extends AsyncTask {

	final PushRegistrationManager manager;

	GcmUnregisterTask(PushRegistrationManager manager)
	{
		super();
		this.manager = manager;
	}

	protected Void runUnregistration(Context contexts[])
	{
		try {
			manager.unregisterAll(contexts[0]);
		}
		catch(IOException e)
		{
			manager.onError(3, e.getMessage(), contexts[0]);
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object params[])
	{
		return runUnregistration((Context[])params);
	}
}
