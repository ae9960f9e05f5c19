/*
 * Runs PushRegistrationManager's notification-server registration on an AsyncTask worker thread,
 * using the first Context passed to execute. An IOException goes to onError as code 1, which shows
 * a failure notification.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

class GcmRegisterTask extends AsyncTask {

	final PushRegistrationManager manager;

	GcmRegisterTask(PushRegistrationManager manager)
	{
		super();
		this.manager = manager;
	}

	protected Void runRegistration(Context contexts[])
	{
		try {
			manager.registerWithServerAndNotify(contexts[0]);
		}
		catch(IOException e)
		{
			manager.onError(1, e.getMessage(), contexts[0]);
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object params[])
	{
		return runRegistration((Context[])params);
	}
}
