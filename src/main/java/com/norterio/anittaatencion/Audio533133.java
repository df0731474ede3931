/*
 * Shows one playlist in a RecyclerView, controls a bound AudioService through start-service
 * intents, and mirrors the service's state from local broadcasts. The playlist is either built
 * straight from resource arrays, or requested from Audio533133_PlaylistManager, which loads a
 * saved JSON file, falls back to expanding from the arrays, and answers with broadcasts that
 * PlaylistManagerReceiver turns into the activity's list. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat modes live in
 * shared preferences and are written into both the activity's playlist and the service's playlist.
 * Row context menus route to sound-setting after permission checks, to sharing, to a two-step
 * track-info dialog, and to cache actions.
 */
package com.norterio.anittaatencion;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Receives clicks from the transport buttons, plus the row-click and row context-menu callbacks of
 * PlaylistAdapter; refreshPlaylistView passes this activity three times when it builds the
 * adapter.
 */
public class Audio533133 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Computed in onCreate by Playlist.isExpandable over the track type and file arrays, or
     * restored from the saved bundle; it chooses between asking the manager to LOAD and building
     * the list directly, and onStop and onRestart consult it.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's current list; it is replaced when the manager reports a loaded or expanded
     * list, and by the service's own instance in onServiceConnected, and it stays null until one
     * of those paths runs, which is why callers check it.
     */
    private Playlist playlist;


    /// Starts playlist expansion
    private void startPlaylistExpansion() {
        // Start expanding the playlist in order to get the actual list of tracks
        final Intent intent = new Intent(
                "com.norterio.anittaatencion.Audio533133.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio533133_PlaylistManager.class);

        // The same id is used when onCreate builds the non-expandable list, so both paths produce
        // the same playlist as far as isSameAs goes.
        final String playlistId = "Audio533133/playlist_974013_245788_533133";

        // setup the playlist expander to use the resources contained here
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistId;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        String owner = getClass().getName();
        // The playlist id is the activity's class name, the same value onCreate gives the directly
        // built list and the value context group 11 forwards as PLAYLIST_ID.
        expander.playlistId = owner;

        // The built list goes into the manager's static slot; on PLAYLIST_EXPANDED the receiver
        // reads the result back through getCurrentPlaylist, so this slot is how the list moves
        // between activity and service.
        final Playlist newPlaylist = expander.build();

        // set it as the current playlist for the Audio533133_PlaylistManager class
        Audio533133_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Only resource ids travel in the intent, so the service reads the file, title,
        // description and type arrays itself.
        intent.putExtra(
                "com.norterio.anittaatencion.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533133_track_files);

        intent.putExtra(
                "com.norterio.anittaatencion.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533133_track_titles);

        intent.putExtra(
                "com.norterio.anittaatencion.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533133_track_descriptions);

        intent.putExtra(
                "com.norterio.anittaatencion.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533133_track_types);

        // The same file name is used by the LOAD in onCreate and by savePlaylist, so the list
        // saved after expanding is the one the next LOAD reads.
        final String filename = "Audio533133_playlist.json";
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // When the options menu doesn't exist yet, this only sets progressPending, and
        // onCreateOptionsMenu starts the spinner later; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Hold the pending sound action across the asynchronous dialog, permission prompt and settings
     * screen: code 1 ringtone, 2 notification, 3 alarm, matching the context-menu groups, with the
     * row index beside it; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    // Checks for File Sharing permission at runtime
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        // Stored before any branch because the dialog listener, onRequestPermissionsResult and
        // onActivityResult run after this method has returned and read these fields, not the
        // parameters.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // Storage permission missing: when Android asks for a rationale the explanation dialog
        // comes first and its OK button makes the request; otherwise the request is made at once,
        // and in both cases onRequestPermissionsResult finishes the action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously*
                // -- don't block this thread waiting for the user's response!
                // After the user sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog passes one listener to both buttons, so the button id
                        // decides: OK requests the permission with the stored code, while Cancel
                        // or any other button drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio533133.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing with back or a tap outside fires onCancel rather than onClick, so the
                // pending action is dropped here as well and a later onActivityResult finds
                // nothing stale.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the action runs at once.
            switch (requestCode) {
                // Same code-to-type mapping as onRequestPermissionsResult; an unknown code does
                // nothing, and the pending fields are cleared right after because the action is
                // already done.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Holds the activity only weakly, so a metadata task still running doesn't keep a destroyed
     * activity in memory; if the activity is gone the result is dropped.
     */
    protected static class TrackResultListener implements OnMetadataAvailableListener {
        protected WeakReference<Audio533133> activityRef;
        AudioItem item;

        TrackResultListener(Audio533133 activity, AudioItem item) {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void onMetadataAvailable(final TrackMetadata result) {
            Audio533133 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, result);
            }
        }
    }

    /**
     * Builds the strings that onPrepareDialog shows in dialog 2. With real metadata the song title
     * goes under the item title after a blank line, so "Radio" and "Song" become "Radio", an empty
     * line, "Song", and a five-line stream block is assembled; null or empty metadata leaves just
     * the item title and an empty stream block, which hides that section.
     */
    private void fillTrackInfo(final AudioItem item, TrackMetadata data) {
        // fill in any fields that can have an empty string as their value, even
        // if these fields have empty string values, we WANT them to be in
        //  the text view in the dialog so we can replace EXISTING text
        if (data != null && data != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + nl + nl + data.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Status 0 selects the offline text and any other status selects the online text.
            final String liveStreamText =
                    getString(
                            (data.status == 0)
                                    ? R.string.metadata_status_offline
                                    : R.string.metadata_status_online);

            final String currentListeners =
                    getString(R.string.metadata_current_listeners,
                            data.currentListeners,
                            data.uniqueListeners);

            final String peakListeners =
                    getString(R.string.metadata_peak_listeners, data.peakListeners);

            final String maxListeners =
                    getString(R.string.metadata_max_listeners, data.maxListeners);

            final String bitRate =
                    getString(R.string.metadata_bitrate, data.bitrate);

            this.trackInfoShoutcast =
                    liveStreamText + nl +
                            currentListeners + nl +
                            peakListeners + nl +
                            maxListeners + nl +
                            bitRate;
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are set to empty on every call, so onPrepareDialog hides those
        // three sections; the description comes from the item itself.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the result listeners and the failure runnables when a fetch ends; the task and
     * pending item are cleared first, so onSaveInstanceState stops saving a pending fetch and
     * onDestroy has nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        trackInfoTask = null;
        pendingItem = null;

        final Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        // The dialog work is posted to the handler, which was created with the activity and so
        // runs on its thread, whatever thread the listener called from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog 3 is removed before dialog 2 opens; the scroll offset is
                // reset so an old position isn't reused, and showingTrackInfo makes
                // onPrepareDialog fill the fields and onSaveInstanceState keep them.
                removeDialog(3);
                fillTrackInfo(item, data);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Same weak-reference pattern as TrackResultListener, for results delivered by MetadataTask.
     */
    protected static class MetadataResultListener implements MetadataTask.ResultListener {
        protected WeakReference<Audio533133> activityRef;
        AudioItem item;

        MetadataResultListener(Audio533133 activity, AudioItem item) {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void onResult(final TrackMetadata result) {
            Audio533133 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, result);
            }
        }
    }

    /**
     * Tints the shuffle button with the colours from applyTheme: SEQUENTIAL gets the inactive
     * colour and SHUFFLE the active one; the default branch resets icon and tint and returns
     * before the common tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        int color = 0;
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color =  inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Writes the mode into the activity's list and into the service's list, shuffling each when
     * shuffle turns on. The service list is shuffled again only when its order now differs from
     * the activity's list, or when the activity has no list. The mode is then shown on the
     * indicator, stored under PLAYLIST_MODE and optionally toasted; the menu items pass null to
     * skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum constant's name is stored and getShuffleMode parses it with valueOf, so
                // renaming a constant makes a stored value unparseable and valueOf throws
                // IllegalArgumentException.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF shows the plain repeat icon in the inactive colour; ALL_TRACKS and ONE_TRACK both end
     * with the active colour, because the final setColorFilter replaces any filter set inside the
     * switch, and they differ only in icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        int color = 0;
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode)
            {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(Audio533133.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The service gets the mode through its setter, and the activity's list gets the field; then
     * the indicator is updated and the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

       if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Shows a simple confirmation dialog that has ok/cancel buttons.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers switch on the button id, and the
        // cancel listener covers dismissal by back or by tapping outside.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * The fetch started by onPrepareDialog for dialog 3; it is cancelled by the progress dialog's
     * cancel and by onDestroy, and set to null once showTrackInfo runs.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; onSaveInstanceState stores it, and onCreate treats a
     * restored value as a fetch in progress.
     */
    private AudioItem pendingItem;

    /**
     * Posted when the asset file descriptor can't be opened; it still shows dialog 2 with empty
     * metadata, so the title and description appear. The activity argument isn't stored, since the
     * inner class already reaches the enclosing instance.
     */
    protected class TrackInfoFailedRunnable implements Runnable {
        private final AudioItem item;

        TrackInfoFailedRunnable(Audio533133 activity, AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Only removes progress dialog 3.
     */
    protected class NoTrackRunnable implements Runnable {
        NoTrackRunnable(Audio533133 activity) {
        }

        @Override
        public void run() {
            removeDialog(3);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPause(boolean playing)
    {
        // A play button should only display if we're not on the right playlist
        // or if there is a playlist but it's stopped or paused
        boolean showPause = playing && isPlayingThisPlaylist();

        // The buttons are looked up once and cached in fields; with showPause true, play is hidden
        // and pause shown, and the reverse otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(android.view.View.GONE);
            }
            else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * The AudioService being used to play the content of this playlist
     */
    private AudioService audioService;
    /**
     * Both fields are set by cacheConnection; the cache actions in onContextItemSelected use the
     * service directly when it is set, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The connection between the cache service and the activity
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the weak reference that ServiceBinder carries;
            // selectFile runs before mergeFromCache, so this activity's saved settings are merged
            // into the selected shared file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // initialize the cache from the cache settings file saved by this
            // class the last time this activity was running
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromCache("Audio533133_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheRequest are reset; cacheService keeps its last value.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Asks the cache service for the local path mapped to the given value and checks that the file
     * exists; it returns false without a cache service or for a null or empty value. CacheSyncTask
     * passes a CacheItem's filePath here.
     */
    private boolean isFileCached(String uri) {
        boolean cached = false;

        if (cacheService != null &&
                uri != null &&
                uri.length() > 0) {

            File file = new File(cacheService.getFilePath(uri));
            cached = file.exists();
        }

        return cached;
    }

    /**
     * Compares the specified html with the html that last failed to refresh
     * TrackMetadata
     */
    private boolean isNewBadHtml(final String html) {
        // True for a non-null value that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null value counts as new. onPrepareDialog uses it to choose between fetching
        // stream metadata and showing empty info.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True while the activity is being retained for a configuration change
     */
    private boolean retainingInstance;

    /**
     * The Html that last failed to refresh source track information
     */
    volatile String lastBadHtml;

    /**
     * Format time value for display
     *
     * @param position number of milliseconds
     * @return formatted time string
     */
    static private String formatTime(int position) {
        // The position and duration values passed here are in milliseconds, as the doc above
        // states.
        return TimeFormatter.format(position);
    }

    /**
     * Stays -1 until onCreate fills it from ResourceUtils.getDefaultValue; the share paths use it
     * for the app-name fallback text.
     */
    private int appLabelRes = -1;

    /**
     * Builds "title (artist, album, year)" from subtitle, episodeIndex and episodeCount, leaving
     * out empty parts: title "Song", subtitle "Band", empty episodeIndex and episodeCount "2001"
     * give "Song (Band, 2001)". A remote item gets its uri after a space; with no title the uri
     * alone is used; and the result is wrapped in the listening_to string.
     */
    final private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.subtitle;
                String album = item.episodeIndex;
                String year = item.episodeCount;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }


                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

                nowPlaying = text;
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * One Toast is created lazily and reused, and only its text is replaced, so rapid mode toggles
     * show the newest message.
     */
    @SuppressWarnings("deprecation")
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;

    /**
     * Reconciles each playlist item's cache state with the files on disk and with the player, off
     * the main thread. owner is dereferenced without a null check, so it must be set before
     * execute; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio533133 owner;

        @Override
        protected void onPostExecute(Boolean result) {
            // The cancellation check keeps a task cancelled in onStop from touching the views; the
            // adapter is refreshed only when doInBackground reported a change.
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();

                boolean autoCache = CacheSettings.isDownloadEnabled();

                if (owner.audioService != null) {
                    Playlist servicePlaylist = owner.audioService.getPlaylist();
                    boolean isSamePlaylist = owner.playlist.isSameAs(servicePlaylist);

                    // When the service plays another list, an empty item stands in for the current
                    // one, so isSameItem is false for every row.
                    AudioItem nowPlaying = isSamePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistCount = owner.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameAs(nowPlaying);
                            boolean canClearCache = true;

                            // For downloaded entries: an entry marked cached is kept only when
                            // caching is enabled and the file exists, otherwise it is marked not
                            // downloaded. A DOWNLOADED entry that isn't marked cached is re-marked
                            // downloaded when caching is on and its file exists, otherwise reset
                            // to NONE, and either branch counts as a change.
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (keepCached && owner.isFileCached(cacheItem.filePath)) {
                                        canClearCache = false;
                                    }

                                    if (canClearCache) {
                                        owner.cacheService.setDownloaded(uri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isFileCached(cacheItem.filePath)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the same CacheItem fetched before the
                                // setters above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // item is cacheable and not a live stream; a leftover PLAYING or
                                // STREAMING state is set to STOPPED unless the row is the
                                // service's current item on this list.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    if (!isSamePlaylist || !isSameItem) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live player state, whatever its download status; while the service
                            // is stopped the row's state is left as it is.
                            if (isSamePlaylist && isSameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the download reconciliation runs; no
                    // playback states are set.
                    int playlistCount = owner.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean canClearCache = true;
                                    if (keepCached && owner.isFileCached(cacheItem.filePath)) {
                                        canClearCache = false;
                                    }

                                    if (canClearCache) {
                                        owner.cacheService.setDownloaded(uri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isFileCached(cacheItem.filePath)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }

            // This result is what onPostExecute receives to decide whether to refresh the adapter.
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Custom broadcast receiver for receiving messages from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so events
            // about another list don't change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.norterio.anittaatencion.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.norterio.anittaatencion.extra.STATE");

                int playerType = intent.getIntExtra(
                        "com.norterio.anittaatencion.extra.PLAYER_TYPE",
                        0);

                // The extra must be the name of a PlaybackState constant; a missing or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the progress; Playing runs updateControls for duration and position;
                    // Paused starts the time blink; Stopped resets progress, shows play and blanks
                    // the title unless it already reads no_track.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPause(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();

                        updatePlayPause(true);

                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPause(false);

                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgressUi();

                        updatePlayPause(false);

                        stopBlinking();

                        if (currentTitle != null &&
                                !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Redraws the rows so their playing and paused markers follow the new state;
                // recyclerView is assumed set, as onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norterio.anittaatencion.broadcast.POSITION_CHANGED".equals(action)) {
                // Show how far into the stream the user is
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.norterio.anittaatencion.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentText = intent.getStringExtra("com.norterio.anittaatencion.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text that arrives while the service is
                // Stopped and the title isn't no_track blanks the title instead.
                if (currentText == null || currentText.length() == 0) {
                    currentText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            currentTitle != null &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        currentText = "";
                    }
                }
                setTrackTitle(currentText);
            } else if ("com.norterio.anittaatencion.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norterio.anittaatencion.broadcast.ERROR".equals(action)) {
                // show the error message in place of the track title
                String message = intent.getStringExtra("com.norterio.anittaatencion.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Custom broadcast receiver for receiving messages from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norterio.anittaatencion.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Custom broadcast receiver for receiving messages about the availability
     * of web content to cache
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Custom broadcast receiver for receiving messages from Audio533133_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies: LOADED and EXPANDED adopt the new list, while NOT_LOADED
         * starts expansion from the resource arrays, and an ERROR carrying ERROR_EXPANDING stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous activity list: it is true when the service has no list or
                // is playing that same list.
                boolean mergePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Determine which play mode and repeat mode the user has chosen
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly loaded playlist
                Playlist newPlaylist = Audio533133_PlaylistManager.getCurrentPlaylist();

                // If we have a playlist
                if (newPlaylist != null) {
                    // use the newly loaded playlist
                    playlist = newPlaylist;
                    // The modes come from preferences, so choices the user made before the load
                    // survive the replacement.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // hand the new playlist to the audio service, keeping its current track
                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    refreshIndicators();

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (mergePlaylist) {
                        audioService.setPlaylist(playlist);

                        // activePlayerType is set to 0, the same value each play intent in this
                        // activity sends as PLAYER_TYPE.
                        audioService.activePlayerType = 0;
                    }

                    updateControls();

                    // if the user was listening to this playlist before but the player was
                    // paused, start blinking again after the merge
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // mergePlaylist can hand the service a new list object, so the paused
                        // blink is restarted when the service reports Paused for this list.
                        startBlinking();
                    }
                }
            } else if ("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // we couldn't load the previously saved list of tracks, try to
                // expand the one that is packaged with the app
                startPlaylistExpansion();
            } else if ("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // we have a list of tracks
                boolean mergePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Determine which play mode and repeat mode the user has chosen
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly loaded playlist
                Playlist newPlaylist = Audio533133_PlaylistManager.getCurrentPlaylist();

                // if we have a playlist object
                if (newPlaylist != null) {

                    // use the newly expanded playlist
                    playlist = newPlaylist;
                    // Same handling as the LOADED branch, except there is no save here: the
                    // expansion intent already asked the manager to save afterwards.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    // We have a playlist, add it to display it
                    refreshPlaylistView();

                    refreshIndicators();

                    if (mergePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 0;
                    }
                }
                // Runs even when no list came back, so the spinner doesn't keep running.
                stopRefreshAnimation();

            } else if ("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the list of tracks has been saved
            } else if ("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.norterio.anittaatencion.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // we couldn't expand the list of tracks, cancel the spinner
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                        }
                        case ERROR_SAVING: {
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls the service once a second while playing. A position of -1 shows 0:00, and the -1
     * passed to setProgress is clamped to the bar's minimum. It re-posts itself only while
     * isPlaying is true, so pausing ends the loop until updateControls posts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle; it is compared with no_track to decide whether to
     * replace it, and saved as StatusText.
     */
    private String currentTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The muted swatch colour that onToolbarSwatchReady paints behind the music controls.
     */
    private int toolbarColor;



    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when refresh was removed;
     * start and stop of the spinner act on it.
     */
    private MenuItem refreshItem;
    /**
     * True when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps the refresh item; onCreate sets it for expandable lists, and it is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Created with the activity, so runnables posted from task callbacks run on the activity's
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starts the animation schedule on the refresh action
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            // The refresh item's icon is swapped for a progress layout; stopRefreshAnimation
            // restores it by setting a null action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stop the animations scheduled on the refresh action
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu won't restart the
        // spinner.
        progressPending = false;
    }

    /**
     * The Seekbar indicating how much of the current track has been played
     */
    private SeekBar seekBar;

    /**
     * Decides whether the parent activity can be reached
     */
    private static AndromoActivity.ParentChecker navigationHelper =
            new AndromoActivity.ParentChecker();

    /**
     * Returns true if this playlist is currently being played
     */
    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs rather than identity, so a reloaded copy of the same list still
        // counts as playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the list position and playback state to the preferences
     */
    private void savePlaybackPrefs() {
        // Stores the first fully visible row, with -1 (no row fully visible) stored as 0, in the
        // activity-private preferences that refreshPlaylistView reads back; player state and
        // current track are added when a list exists, and nothing is saved without a layout
        // manager.
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Checks if it's possible to write settings
     */
    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's explicit grant, checked with
        // Settings.System.canWrite; on older versions the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks if android device is telephone device
     */
    private boolean isCellularDevice() {
        // Defaults to true when there is no TelephonyManager; a device whose phone type is
        // PHONE_TYPE_NONE is not cellular, and the ringtone option is then hidden and refused.
        boolean cellular = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            cellular = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return cellular;
    }

    /**
     * Checks for Write System Settings permission at runtime
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        // Stores the pending action, then explains why write-settings access is needed; OK opens
        // the system screen for this package with request code 50, and onActivityResult re-checks
        // the grant and continues with requestStoragePermission.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response!
        // After the user sees the explanation, try again to request the permission.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norterio.anittaatencion"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The argument is a text colour; -1 means derive the active colour from the toolbar_theme
     * attribute. The inactive colour is computed from the active one when a toolbar theme exists,
     * and equals it otherwise. Transport icons and time texts get the active colour, while the
     * shuffle and repeat indicators start out inactive until refreshIndicators recolours them.
     */
    private void applyTheme(int toolbarColor) {
        int toolbarThemeRes = 0;

        if (toolbarColor != -1) {
            this.activeColor = toolbarColor;

        } else {
            toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeRes));

            }
        }

        this.inactiveColor = this.activeColor;
        toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeRes), this.activeColor);
        }

        final ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }

        final ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        // -1 means no swatch, and the controls background is left alone; the text colour is
        // applied in either case.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the track at the given index as ringtone, notification or alarm sound
     */
    private void setAsSound(int itemIndex, int type) {
        // Check SD Card
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (isCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up on first use and cached; onStop doesn't clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Notifies AudioService to play the specified track in the playlist
     */
    private void playTrack(int itemIndex) {
        // The activity list's current index moves first, even when no service is bound, so the row
        // is selected at once. The item comes from the adapter, which must exist, and playback
        // starts only when both the item and the service are present.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }

        if (item != null && audioService != null) {
            // Play the selected track on the playlist
            audioService.setPlaylist(playlist);
            // The service gets this list with casting disabled, and the play action carries the
            // row index as TRACK_INDEX.
            audioService.activePlayerType = 0;
            audioService.setCastingEnabled(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio533133.this,
                    audioService.getClass());

            // pass the index of the track the be played
            intent.putExtra(
                    "com.norterio.anittaatencion.extra.TRACK_INDEX",
                    itemIndex);

            startService(intent);

            // Dropping the cached title view makes updateControls fetch the service's now-playing
            // text and makes setTrackTitle look the view up again.
            trackTitleView = null;

            // bind to the service if it's not already bound
            if (!serviceBound) {
                // Marked as requested so onStart doesn't bind a second time; the bind reuses the
                // play intent.
                bindRequested = true;

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared checker with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws, which
     * includes the request code 3 before it is mapped to TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }





    /**
     * The row index from the launch extra AutoPlayTrack, -1 when absent; whichever of
     * onServiceConnected and refreshPlaylistView first has both a list and a service consumes it
     * and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing row 0 once both sides are ready; onCreate sets it false.
     */
    private boolean playFirstOnConnect;

    /**
     * The connection between the service and the activity
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes through the binder's weak reference and can be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null) {
                boolean paused = isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);

                if (paused) {
                    startBlinking();
                }
            }

            // If the service already holds a non-empty list equal to ours, the activity adopts it;
            // if it holds a different non-empty list, it is left alone; if it holds none or an
            // empty one, it receives the activity's list.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if it is the same playlist as ours, use the service's copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes activity and service share one
                        // object. After this, isSameOrder in setShuffleMode is true and mode
                        // changes reach both at once.
                        playlist = servicePlaylist;
                        audioService.activePlayerType = 0;
                        audioService.setCastingEnabled(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the audio service doesn't have a playlist, use the one we loaded
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;
                    audioService.setCastingEnabled(false);
                }

                // A launch-requested row wins over playing the first row, and both requests are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Re-reads the stored modes, because adopting the service's list can change what is
            // displayed.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;

    private boolean bindRequested = false;
    private Toast toast = null;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These switches decide which context-menu entries are added and honoured; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Carries in-process broadcasts between the services and this activity; onCreate sets it
     * before onStart registers the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Resets the seek bar and the current time display
     */
    private void resetProgressUi() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up on every call, since onStop clears it. Controls are live only when
     * the service plays this list; then, once prepared, the bar's maximum, position, total time
     * and title come from the service, and polling starts while playing. In any other case the
     * controls are disabled and reset to 0:00 and no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);

                    // Show the current track's title if none is shown yet
                    if (trackTitleView == null ||
                            currentTitle == null ||
                            currentTitle.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();

                    // A position of -1 shows the bar at the start and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total.
                    if (totalTime != -1) {
                        setTotalTime(formatTime(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags are handled; they seek only when this list is playing,
                        // but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is kept and saved even while the view
        // is missing.
        currentTitle = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Instructs the PlaylistManager to save our list of tracks
     */
    private void savePlaylist() {
        // The current list goes into the manager's static slot and SAVE writes it to the same file
        // that LOAD reads.
        Intent intent = new Intent(
                "com.norterio.anittaatencion.Audio533133.PlaylistManager.action.SAVE",
                null,
                this,
                Audio533133_PlaylistManager.class);

        final String filename = "Audio533133_playlist.json";

        intent.putExtra("com.norterio.anittaatencion.PlaylistManager.extra.FILENAME", filename);

        Audio533133_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each tick alternates the current-time view between visible and invisible, flipping
     * timeVisible; it does nothing until currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible
                                ? android.view.View.VISIBLE
                                : android.view.View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopBlinking() {
        // Does nothing until currentTimeView exists; otherwise it stops the blinker and leaves the
        // time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    private boolean timeVisible = false;

    // allows the title of this activity to be displayed in a logging event
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533133_activity_title);
    }

    // allows the type of this activity (audio or video) to be displayed in a logging event
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void refreshIndicators() {
        // Both indicators show the stored preferences rather than the fields of any list object.
        Playlist.ShuffleMode mode = getShuffleMode();
        updateShuffleIndicator(mode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * The track-info dialog's content view, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View dialogView;
    /**
     * The dialog text and scroll position are filled by fillTrackInfo or restored in onCreate,
     * then shown by onPrepareDialog and saved by onSaveInstanceState, so an open dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533133_activity_title);

        ViewStub viewStubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (viewStubMusicControls != null) {
            viewStubMusicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            viewStubMusicControls.setInflatedId(View.NO_ID);

            View musicControls = viewStubMusicControls.inflate();
            if (musicControls == null) {
                // There was a problem inflating the view so hide the
                // view stub to eliminate it from the view.
                viewStubMusicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevImg = (ImageButton) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setOnClickListener(this);
        }

        ImageButton nextImg = (ImageButton) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setOnClickListener(this);
        }

        ImageButton shuffleImg = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setOnClickListener(this);
        }

        ImageButton repeatImg = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setOnClickListener(this);
        }

        // The layout must contain the recycler; many later methods use recyclerView without a null
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelRes == -1) {
            this.appLabelRes = ResourceUtils.getDefaultValue(this);
        }

        // restore saved state of the activity
        boolean gettingTrackInfo = false;

        // The keys must match onSaveInstanceState's. A restored pending item means a fetch was
        // running, which sets gettingTrackInfo and makes the LOAD below accept only a fresh file.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no row was requested, matching the autoPlayTrack sentinel.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // Nothing new is started while the manager is already loading. An expandable list is
        // requested with LOAD and arrives later through PlaylistManagerReceiver, which onStart
        // registers; a fixed list is built from the resource arrays here and shown at once.
        if (!Audio533133_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio533133_track_types,
                            R.array.Audio533133_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // the saved playlist may be up to a day old, unless track info
                // is shown or being fetched
                final long maxAgeMillis =
                        ((showingTrackInfo || gettingTrackInfo)
                                ? 0
                                : 86400000L);

                final String filename =
                        "Audio533133_playlist.json";

                Intent loadIntent =
                        new Intent(
                                "com.norterio.anittaatencion.Audio533133.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Audio533133_PlaylistManager.class);

                loadIntent.putExtra(
                        "com.norterio.anittaatencion.PlaylistManager.extra.FILENAME",
                        filename);

                loadIntent.putExtra(
                        "com.norterio.anittaatencion.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

                startService(loadIntent);
            } else {
                final String playlistId =
                        "Audio533133/playlist_974013_245788_533133";

                // Same path id and class-name playlist id as startPlaylistExpansion, so the two
                // ways of building the list give lists that compare as the same.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = playlistId;

                Playlist.PlaylistExpander loaded =
                        expander.loadFromResources(this,
                                R.array.Audio533133_track_files,
                                R.array.Audio533133_track_titles,
                                R.array.Audio533133_track_descriptions,
                                R.array.Audio533133_track_types);

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = this.getClass().getName();

                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running: expandability is recomputed only on a fresh start, so a
            // restored flag stands; the spinner resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio533133_track_types,
                                R.array.Audio533133_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio533133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        View contentAdLayout = findViewById(R.id.contentAdLayout);

        AdManager.update();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            // Records the current display rotation in lastRotation.
            lastRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    }

    /**
     * Hands a new list to the service while keeping its current track. If the service plays a list
     * that neither matches the field nor is the same as the new list, the method returns and the
     * service is untouched. Otherwise, when the lists don't match, the current track is found
     * again in the new list: the service's index is kept if its item is the one playing, or else
     * the playing item is searched by item and then by uri. For example, index 3 holding another
     * item and the playing item at row 5 gives current index 5.
     */
    private void mergePlaylist(Playlist playlist) {
        // if we are currently playing a playlist
        if (audioService != null && playlist != null) {
            // if we were playing a playlist find the currently playing item
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // if we are playing a different playlist
                if (!servicePlaylist.matches(this.playlist)) {
                    // leave the service alone if the new playlist is not the one it plays
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // find the url of the currently playing item
                    AudioItem item = null;

                    int index = servicePlaylist.getCurrentIndex();
                    boolean found = false;

                    // if the service playlist has a current track
                    if (index != -1) {
                        // get the item
                        item = servicePlaylist.getItem(index);

                        // if it's the current track
                        if (AudioItem.areSame(item, audioService.getCurrentItem())) {
                            // we've found the current track already
                            found = true;
                        }
                    }

                    // if we haven't yet found the current track
                    if (!found) {
                        // get the item currently being played
                        item = audioService.getCurrentItem();
                        index = -1;

                        // if there is an item being played
                        if (item != null) {
                            // search for the currently playing item
                            index = playlist.indexOf(item);

                            // fall back to searching by uri
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        }
                    }

                    // if the playlist has a current track
                    if (playlist.isValidIndex(index)) {
                        // set the index to show that track is the current one
                        playlist.setCurrentIndex(index);
                    }
                }

                // carry over the service's playback state
                playlist.playerState = audioService.getPlaybackState();
            }

            // set the playlist into the service
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 0;
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its list, then scrolls to the row
     * saved by savePlaybackPrefs. With a service present it handles pending autoplay: a requested
     * row plays when the service is stopped, or paused on another list; a service paused on this
     * same list isn't restarted, but the request is cleared anyway.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            final int viewResId = R.layout.audio_list_row_audio533133;

            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            viewResId);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the current item to the last one the user was viewing

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                // We will start playing the newly loaded playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an autoplay request or the play-first flag there is nothing to start,
                // and the flag is left as it is.
                if (!playFirstOnConnect) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                // We will start playing the newly loaded playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed-name preferences file, separate from the activity-private one used for the list
        // position; shuffle and repeat modes are stored here.
        return getSharedPreferences("com.norterio.anittaatencion.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored; an unknown stored name makes
     * valueOf throw. The fallbacks to the list, the service and then OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private int lastRotation = -1;

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this list and sends the list's current index, which
                    // can be -1 when no row is current, as the share code's check shows.
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio533133.this,
                            audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.norterio.anittaatencion.extra.TRACK_INDEX", trackIndex);

                    int playerType = 0;
                    intent.putExtra("com.norterio.anittaatencion.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    getEventName();

                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio533133.this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio533133.this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // they only move the list's selection and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio533133.this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio533133.this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between its two modes based on the stored value, and the toast
                // confirms the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the options menu
                // can instead pick any mode directly.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means the adapter had no row to report.
        if (position < 0) {
            // adapter is empty
            return;
        }

        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back as the index; the ringtone entry appears only on
        // cellular devices.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row index set when the menu was built; -1 goes straight to the
        // superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 reuse the group id as the permission request code. Write-settings
                // access is checked first, and without it the settings screen comes first; storage
                // permission is then requested, and setAsSound runs once both are granted.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                        return true;
                    }
                    break;
                }
                // Share sends the item's now-playing text as plain text, falling back to
                // listening_to with the app label when that text is empty; without a list or an
                // item, the error is toasted instead.
                case 4: {
                    if (shareEnabled) {
                        String msg = null;
                        Intent intent = null;
                        AudioItem readItem;

                        if (playlist != null) {
                            readItem = playlist.getItem(itemIndex);
                            if (readItem != null) {
                                // prepare message to be sent
                                String shareText = getNowPlayingText(readItem);
                                if (shareText.length() == 0) {
                                    String app = ResourceUtils.getLabel(this, appLabelRes);

                                    shareText = getString(R.string.listening_to, app);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            msg = getString(R.string.error_no_playlist);
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        } else {
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
                // fetch, and the fetch's result replaces that dialog with dialog 2.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads then auto-plays: a PLAY intent carrying the row, list id, manager
                // prefix and title, plus a pending LOAD intent for restoring the list, is wrapped
                // in PendingIntents with fresh request codes from RequestCodes.next so they don't
                // match earlier ones. A bound cache service queues it directly, otherwise a
                // DOWNLOAD intent is sent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {

                            int actionTag = RequestCodes.next();
                            Playlist localPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.norterio.anittaatencion.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra(
                                    "com.norterio.anittaatencion.extra.TRACK_INDEX",
                                    itemIndex);

                            int playerType = 0;
                            playIntent.putExtra(
                                    "com.norterio.anittaatencion.extra.PLAYER_TYPE",
                                    playerType);

                            if (localPlaylist != null) {
                                playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_ID", localPlaylist.playlistId);
                            }

                            String prefix = Audio533133_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.norterio.anittaatencion.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norterio.anittaatencion.extra.TITLE", title);
                            }

                            final String filename = "Audio533133_playlist.json";

                            Intent loadIntent =
                                    Audio533133_PlaylistManager.createLoadIntent(this, filename);

                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);

                            playIntent.putExtra(
                                    "com.norterio.anittaatencion.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            final PendingIntent pendingPlayIntent = PendingIntent.getService(
                                    this,
                                    actionTag,
                                    playIntent,
                                    0);

                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingPlayIntent);
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra(
                                            "com.norterio.anittaatencion.extra.FROM_URI",
                                            audioItem.uri);

                                    intent.putExtra(
                                            "com.norterio.anittaatencion.extra.AUTOPLAY",
                                            true);

                                    intent.putExtra(
                                            "com.norterio.anittaatencion.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                }
                // Plain download with no autoplay, only for cacheable items that aren't live
                // streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.norterio.anittaatencion.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(
                                        "com.norterio.anittaatencion.extra.FROM_URI",
                                        audioItem.uri);

                                intent.putExtra(
                                        "com.norterio.anittaatencion.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);

                            return true;
                        }
                    }
                    break;
                }
                // Group 14 falls through to 15, so both start playing the row.
                case 14: {
                }
                case 15: {
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {

                    // Pause and stop act only when the row is the service's current track on this
                    // list; otherwise the case breaks without sending anything.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {

                        audioService.activePlayerType = 0;

                        audioService.setCastingEnabled(false);

                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio533133.this,
                                audioService.getClass());

                        startService(serviceIntent);

                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {

                        audioService.activePlayerType = 0;

                        audioService.setCastingEnabled(false);

                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio533133.this,
                                audioService.getClass());

                        startService(serviceIntent);

                        return true;
                    }
                    break;
                }
                // Resets the stored progress to 0, seeking the player too when the row is current;
                // true is returned here only after the adapter redraws.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {

                            audioService.activePlayerType = 0;

                            audioService.setCastingEnabled(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);

                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when none is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.norterio.anittaatencion.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(
                                        "com.norterio.anittaatencion.extra.FROM_URI",
                                        audioItem.uri);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // A group that breaks out of the switch without acting still returns true; only
            // unknown groups reach the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Name of the analytics event for this activity type
     */
    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when a Dialog is about to be opened
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text only when its string is non-empty and hides all three otherwise; an empty title
        // shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && dialogView != null) {
                TextView text;

                View line;
                View heading;

                text = (TextView) dialogView.findViewById(R.id.title_text);

                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                heading = dialogView.findViewById(R.id.artist_heading);
                line = dialogView.findViewById(R.id.artist_line);
                text = (TextView) dialogView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(android.view.View.GONE);
                    }
                }

                heading = dialogView.findViewById(R.id.album_heading);
                line = dialogView.findViewById(R.id.album_line);
                text = (TextView) dialogView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(android.view.View.GONE);
                    }
                }

                heading = dialogView.findViewById(R.id.year_heading);
                line = dialogView.findViewById(R.id.year_line);
                text = (TextView) dialogView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(android.view.View.GONE);
                    }
                }

                heading = dialogView.findViewById(R.id.shoutcast_heading);
                line = dialogView.findViewById(R.id.shoutcast_line);
                text = (TextView) dialogView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(android.view.View.GONE);
                    }
                }

                heading = dialogView.findViewById(R.id.description_heading);
                line = dialogView.findViewById(R.id.description_line);
                text = (TextView) dialogView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(android.view.View.VISIBLE);
                    } else {
                        // Without a description view the scroll restore below is skipped.
                        return;
                    }

                    final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        // Posted so the scroll runs after the dialog is laid out, when the saved
                        // offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(android.view.View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(android.view.View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(android.view.View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item each time dialog 3 is shown. Live streams use
            // MetadataTask unless the uri equals lastBadHtml, in which case empty info is shown at
            // once; assets use AssetInfoTask on a file descriptor; other items use
            // StreamMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.ResultListener listener = new Audio533133_StreamInfoListener(this, item);

                        final MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackResultListener listener = new TrackResultListener(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = item.uri;

                            // A non-empty asset folder is prefixed, so folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3".
                            String folderName = playlist != null ? playlist.assetFolder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        final StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, which can happen after a restore, the progress dialog is
                // removed with the failure toast.
                if (handler != null) {
                    handler.post(new Audio533133_UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in dialogView for onPrepareDialog and
                // onSaveInstanceState; OK and cancel clear showingTrackInfo so a later save
                // doesn't reopen the dialog.
                dialogView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending item and removes the
                // managed dialog, so the next showDialog(3) builds it anew; with no task running
                // this listener does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        final TrackInfoTask task = trackInfoTask;

                        if (task != null) {
                            task.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
            }
        }

        // the id was not recognized
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an action with its icon when enabled and removed otherwise.
        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int menuIconResource = R.drawable.ic_share_black_24dp;
                    item.setIcon(menuIconResource);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be expanded, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* Special Case View Layout for ads */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View contentAdLayout = findViewById(R.id.contentAdLayout);

        AdManager.update();
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the blinker stopped before the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;

                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.refresh: {

                handled = true;
                // The list position is saved before expansion, so the rebuilt list can scroll back
                // to it.
                savePlaybackPrefs();
                startPlaylistExpansion();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat entries act only when a list exists, and they show no toast.
                if (playlist != null) {
                    handled = true;

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.share: {
                handled = true;

                String nowPlaying = "";

                // With a prepared service the text comes from its now-playing text, plus the uri
                // for remote items; otherwise from the activity list's current row; the app label
                // is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null &&
                            text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }


                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += nowPlayingItem.uri;
                        }
                    }
                } else {
                    // get the name of the current track of the loaded playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    String appName = ResourceUtils.getLabel(this, appLabelRes);

                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // The shuffle entries leave handled false, so after setting the mode the call still
            // goes to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio533133.this,
                            audioService.getClass());

                    startService(intent);
                }
                break;
            }
            default: {
                break;
            }
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved each time the activity pauses.
        savePlaybackPrefs();

        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, not the fields of the list.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses; if writing is now allowed and an
        // action is pending it continues with the storage permission, and otherwise the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm, using the row index stored before
        // the prompt; the pending fields are cleared after any code, including those passed on to
        // the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match those read in onCreate; the scroll offset is captured
        // only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            final View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless bound or already requested; onStop resets both flags
        // after it unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.norterio.anittaatencion.audio.action.START",
                    null,
                    Audio533133.this,
                    AudioService.class);

            intent.putExtra(
                    "com.norterio.anittaatencion.extra.PLAYER_TYPE",
                    0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set back to null in onStop, so a second
        // onStart registers it again.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norterio.anittaatencion.broadcast.STATE_CHANGED");

            filter.addAction("com.norterio.anittaatencion.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.POSITION_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.TRACK_CHANGED");
            filter.addAction("com.norterio.anittaatencion.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.norterio.anittaatencion.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norterio.anittaatencion.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norterio.anittaatencion.Audio533133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Until the service connects, this shows the disabled, reset controls.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable) {
            if (!Audio533133_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stops the sync task so it doesn't finish against a stopped activity.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(playbackConnection);

            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title view and seek bar are cleared so they are looked up again after the
        // next start.
        trackTitleView = null;

        seekBar = null;

        this.stopRefreshAnimation();

    }

}
