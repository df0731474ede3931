package com.norterio.anittaatencion;

final class Audio533123_StreamInfoListener implements MetadataTask.ResultListener {

	final Audio533123 outer;
	private final AudioItem item;

	Audio533123_StreamInfoListener(Audio533123 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the HTML on outer. Other reasons are ignored.
		switch (reason) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
	
}
