package org.dmfs.android.contacteditor.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An empty service that doesn't allow binding.
 */
public class EmptyService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null tells the system that no client can bind to this service.
		return null;
	}

}
