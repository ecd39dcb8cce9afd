package com.dalvaza.com;

/**
 * Fills the activity's info fields for item once the track info arrives, then replaces dialog 3
 * with dialog 2.
 */
final class AudioplayerActivity$17 implements InfoCallback
{

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
	{
		super();
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		AudioplayerActivity.removeInfoTimeout(outer);
		outer.infoTitle = item.title;
		// A null result leaves artist, album and year empty rather than null. Title and path
		// always come from item.
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.showInfoLine(outer);
		// infoReady is set only after every info field has been filled.
		outer.infoReady = true;
		AudioplayerActivity.removeInfoDialog(outer);
		outer.showDialog(2);
	}
}
