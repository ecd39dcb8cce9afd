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
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
