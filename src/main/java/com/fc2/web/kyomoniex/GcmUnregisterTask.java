package com.fc2.web.kyomoniex;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

class GcmUnregisterTask extends AsyncTask {

	final PushRegistrationManager manager;

	GcmUnregisterTask(PushRegistrationManager pushregistrationmanager)
	{
		super();
		manager = pushregistrationmanager;
	}

	protected Void runUnregistration(Context acontext[])
	{
		try {
			// Uses only the first Context. An IOException is reported as code 3 instead of
			// propagating.
			manager.unregisterAll(acontext[0]);
		}
		catch(IOException ioexception)
		{
			manager.onError(3, ioexception.getMessage(), acontext[0]);
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object aobj[])
	{
		// The cast holds because syncRegistration passes a Context[] array to execute.
		return runUnregistration((Context[])aobj);
	}
}
