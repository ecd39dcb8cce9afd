package com.dalvaza.com;

/**
 * Fallback that shows dialog 2 with only the title and path of item, leaving the other info fields
 * empty. Unlike the track-info callback, removeInfoDialog runs before the fields are filled.
 */
final class AudioplayerActivity$18 implements Runnable
{

	final AudioplayerActivity outer;
	final AudioItem item;
	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
	{
		super();
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.removeInfoTimeout(outer);
		AudioplayerActivity.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.showInfoLine(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
