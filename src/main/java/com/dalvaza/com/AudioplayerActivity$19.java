package com.dalvaza.com;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be read.
 */
final class AudioplayerActivity$19 implements Runnable
{

	final AudioplayerActivity outer;

	AudioplayerActivity$19(AudioplayerActivity activity)
	{
		super();
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
