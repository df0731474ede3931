package com.norterio.anittaatencion;

/**
 * Passes lookup results for one item back to the activity.
 */
final class Audio533099_StreamInfoListener implements MetadataTask.ResultListener {

	Audio533099_StreamInfoListener(Audio533099 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata lookupResult) {
		outer.showTrackInfo(item, lookupResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the response text. Every other failure is ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = html;
		}
	}

	final Audio533099 outer;
	final AudioItem item;
}
