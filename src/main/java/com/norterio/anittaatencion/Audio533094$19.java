package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533094$19 implements Runnable {
    final Audio533094 this$0;
    
    Audio533094$19(final Audio533094 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
