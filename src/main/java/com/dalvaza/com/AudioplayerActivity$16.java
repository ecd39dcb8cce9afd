package com.dalvaza.com;

/**
 * Load listener for one AudioItem. It passes the loaded audio to the activity through playLoadedAudio.
 */
final class AudioplayerActivity$16 implements AudioLoader.AudioLoaderListener
{

	final AudioplayerActivity outer;
	final AudioItem item;
	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
	{
		super();
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onAudioLoaded(LoadedAudio loadedaudio)
	{
		AudioplayerActivity.playLoadedAudio(outer, item, loadedaudio);
	}

	@Override
	public final void onStatusChanged(String message, int code)
	{
		// Only status codes -3 and -1 store the message in loadError; other codes are ignored.
		if (code == -3 || code == -1)
			outer.loadError = message;
	}
}
