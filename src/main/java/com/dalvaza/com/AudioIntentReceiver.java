/*
 * Accepts broadcasts and does nothing with them; onReceive has an empty body.
 */
package com.dalvaza.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
