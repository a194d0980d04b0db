/*
 * Plays the tracks of the playlist that setPlaylist hands it, with one MediaPlayer at a time.
 * Started intents carry the commands, and the action decides between resume, restart, pause, stop
 * and a move through the playlist. play() releases any old player and prepares the new one
 * asynchronously; onPrepared, onCompletion and onError carry on from there. Every state change
 * goes through setState, which mirrors it into the playlist and broadcasts it together with the
 * current player type.
 */
package com.sylarel.tickingclocksounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** Plays the tracks of a playlist: bound by the screen, and started with its play, pause, stop,
 * previous and next actions. Tells the screen what it does through broadcasts. */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** Where a track starts, when auto-resume is on. */
    int startPosition;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** The track that the player holds. */
    private int playerIndex = -1;
    /**
     * Kept across commands: a command without the player-type extra leaves the last value, and
     * every state broadcast carries that value.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds only a weak reference to this service, so the
        // binder alone does not keep the service alive.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.sylarel.tickingclocksounds.extra.PLAYER_TYPE", playerType);
        if (getActionPlay().equals(action)) {
            int index = intent.getIntExtra("com.sylarel.tickingclocksounds.extra.TRACK_INDEX", -1);
            // Only a paused player that still holds the requested track resumes, at its position.
            // Any other PLAY, even for the track now playing, goes through play() and starts from
            // the beginning. A missing TRACK_INDEX gives -1, which play() ignores.
            if (state == PlayerState.Paused && index == playerIndex) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (getActionPause().equals(action)) {
            // A pause while Preparing or Stopped is dropped, because only a started player can be
            // paused.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (getActionNext().equals(action)) {
            if (playlist != null) {
                // MANUAL makes the playlist wrap from the last track to the first, whatever the
                // repeat mode.
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    String getActionPlay() {
        return "com.sylarel.tickingclocksounds.audio.action.PLAY";
    }

    String getActionPause() {
        return "com.sylarel.tickingclocksounds.audio.action.PAUSE";
    }

    String getActionStop() {
        return "com.sylarel.tickingclocksounds.audio.action.STOP";
    }

    String getActionPrevious() {
        return "com.sylarel.tickingclocksounds.audio.action.PREVIOUS";
    }

    String getActionNext() {
        return "com.sylarel.tickingclocksounds.audio.action.NEXT";
    }

    private void play(int index) {
        // With no playlist or an index outside it, the current player and state stay as they were.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before a new one is made, so the service never holds two. The
        // current index is set first so that fail() names the track that failed.
        release();
        playlist.setCurrentIndex(index);
        playerIndex = index;
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one: folder "clocks" and uri
                // "wall.ogg" open "clocks/wall.ogg". The descriptor closes on leaving the block,
                // which MediaPlayer allows once setDataSource has returned.
                try (AssetFileDescriptor fd = getAssets().openFd(
                    playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and the track change are announced before prepareAsync, which calls
            // onPrepared later.
            setState(PlayerState.Preparing);
            send(new Intent("com.sylarel.tickingclocksounds.broadcast.TRACK_CHANGED"));
            send(new Intent("com.sylarel.tickingclocksounds.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.sylarel.tickingclocksounds.extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void fail() {
        // The current item is read before stop() runs.
        AudioItem item = getCurrentItem();
        stop();
        send(new Intent("com.sylarel.tickingclocksounds.broadcast.ERROR")
            .putExtra("com.sylarel.tickingclocksounds.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
    }

    private void release() {
        // Only frees the player and clears the field, so later calls see no player; callers set
        // the state themselves.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved position is used only with auto-resume on; otherwise each track starts at 0.
        if (autoResume && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the playlist's repeat mode tells what plays next, if anything. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK gives back the same index, so play() prepares that track again from the start.
        // -1 releases the player and leaves the service Stopped.
        int next = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on.
        return true;
    }

    private void setState(PlayerState state) {
        this.state = state;
        // The playlist keeps a copy of the state, so code that holds only the playlist can read
        // it.
        if (playlist != null) {
            playlist.state = state;
        }
        // The state goes out by its enum name, for example "Paused".
        send(new Intent("com.sylarel.tickingclocksounds.broadcast.STATE_CHANGED")
            .putExtra("com.sylarel.tickingclocksounds.extra.STATE", state.name())
            .putExtra("com.sylarel.tickingclocksounds.extra.PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    PlayerState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void seekTo(int position) {
        // A seek while Preparing or Stopped is ignored, and no position broadcast is sent.
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent("com.sylarel.tickingclocksounds.broadcast.POSITION_CHANGED")
                .putExtra("com.sylarel.tickingclocksounds.extra.SEEK_POSITION", position));
        }
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPrepared() && item != null && item.hasUrl();
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // The title is also shown while Preparing.
        return (state != PlayerState.Stopped && item != null) ? item.title : "";
    }

    int getCurrentPosition() {
        // -1 here and in getDuration means no prepared player, so no position or length is known.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report the modes a new playlist starts with.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The new mode takes effect at the next track end, when onCompletion asks the playlist for
        // the next index.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
