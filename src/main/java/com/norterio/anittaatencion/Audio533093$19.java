package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533093$19 implements Runnable {
    final Audio533093 this$0;
    
    Audio533093$19(final Audio533093 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
