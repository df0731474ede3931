package com.norterio.anittaatencion;

/**
 * Callback for a lookup of item, shown in activity.
 */
final class Audio533109_StreamInfoListener implements MetadataTask.ResultListener {
	final Audio533109 activity;
	final AudioItem item;

	Audio533109_StreamInfoListener(Audio533109 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata itemResult) {
		activity.showTrackInfo(item, itemResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the received HTML; other codes are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				//Con estos códigos de error se guarda el HTML recibido
				activity.lastBadHtml = html;
				break;
		}
	}
}
