package com.fc2.web.kyomoniex;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

class GcmRegisterTask extends AsyncTask {

	final PushRegistrationManager manager;

	GcmRegisterTask(PushRegistrationManager pushregistrationmanager)
	{
		super();
		manager = pushregistrationmanager;
	}

	protected Void runRegistration(Context acontext[])
	{
		try {
			// Uses only the first Context. An IOException is reported as code 1 instead of
			// propagating.
			manager.registerWithServerAndNotify(acontext[0]);
		}
		catch(IOException ioexception)
		{
			manager.onError(1, ioexception.getMessage(), acontext[0]);
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object aobj[])
	{
		// The cast holds because syncRegistration passes a Context[] array to execute.
		return runRegistration((Context[])aobj);
	}
}
