package com.norterio.anittaatencion;

/**
 * Passes lookup results for one item back to the activity.
 */
final class Audio533099$16 implements MetadataTask.ItemCallback {

	Audio533099$16(Audio533099 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult lookupResult) {
		outer.showTrackInfo(item, lookupResult);
	}

	@Override
	public final void onFailure(String s, int code) {
		// Only codes -3 and -1 keep the response text. Every other failure is ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = s;
		}
	}

	final Audio533099 outer;
	final AudioItem item;
}
