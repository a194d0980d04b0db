/*
 * An IntentService that loads, expands and saves a playlist in the background and reports each
 * outcome as a broadcast. LOAD, EXPAND and SAVE intents run one at a time on the worker thread in
 * onHandleIntent. CANCEL is caught in onStartCommand on the main thread so it can flag work that
 * is already running. A playlist that loads or expands successfully is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. Progress is kept both in the status
 * field and in private SharedPreferences, so other components can poll it through the static
 * helpers without binding.
 */
package com.sylarel.tickingclocksounds;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239335_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance while the process lives; it is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistReader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent; checked after a load returns and before an expand starts.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return Audio239335_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns a Playlist only when the read succeeds and the file is young enough; otherwise it
	 * returns null and status becomes STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING after a
	 * failed read. The reader is stored in loader so a cancel can reach it mid-read.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist ret = null;
		this.loader = new Playlist.PlaylistReader();
		if (this.loader != null) {
			try {
				// The timestamp is taken before reading, so time spent reading does not count
				// toward age.
				final long ts = System.currentTimeMillis();
				this.loader.read(this, fileName);
				boolean failed = false;
				if (this.loader.isFailed() || this.loader.state == Playlist.PlaylistReader.ReaderState.FAILED) {
					failed = true;
				}
				if (!failed) {
					final long age = ts - this.loader.lastModified;
					// maxAge <= 0 disables the check, and a negative age counts as stale. Example:
					// one-day limit and a file modified 2 h ago give 7,200,000 <= 86,400,000, so
					// the status is FRESH.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						ret = new Playlist(this.loader, this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException noFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	public Audio239335_PlaylistManager() {
		super("Audio239335_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Parses the persisted status name; valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus ps = getStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio239335_PlaylistManager.currentPlaylist = pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Cancel any work that is still in progress; a playlist being saved is left to finish. */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (this.loader.state == Playlist.PlaylistReader.ReaderState.READING
							|| this.loader.state == Playlist.PlaylistReader.ReaderState.WRITING)) {
				this.loader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
			}
		}
		// The expander is cancelled even while saving, but only when pending or running.
		if (expander != null
				&& (this.expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING
						|| this.expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		/* Note: This runs on a separate thread! */
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked after loading, so a cancelled load sends ERROR with
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isFailed()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						/* Playlist loaded successfully. */
						if (pl != null) {
							final Intent bcint = new Intent();
							bcint.setAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcint.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one; status stays FRESH.
							Audio239335_PlaylistManager.currentPlaylist = pl;
							bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bcint);
						} else {
							/* Tell listeners that no usable playlist was loaded, along with the reason. */
							final Intent bcint = new Intent();
							bcint.setAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcint.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carried here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING after a failed read.
							bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.STATUS", status.name());
							bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bcint);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Expanding works on the playlist from an earlier LOAD or EXPAND; without one,
				// ERROR_EXPANDING is broadcast with no ids.
				final Playlist pli = Audio239335_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (pli != null) {
					playlistId = pli.id;
					// Each of these four extras must name a string-array resource; a missing extra
					// gives 0.
					final int filesResId = intent.getIntExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME");
					// The expanded playlist is saved only when a non-empty file name is given and
					// the flag is true.
					final boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pli.id);
					} else if (pli != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in expander before building so CANCEL or
							// onDestroy can cancel it mid-build; the current playlist's metadata
							// is copied across.
							this.expander = new Playlist.PlaylistBuilder(pli.id, pli.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] desc = res.getStringArray(descResId);
								final String[] types = res.getStringArray(typesResId);
								final Playlist.PlaylistBuilder builder = this.expander;
								builder.version = pli.version;
								builder.created = pli.created;
								builder.description = pli.description;
								builder.updated = pli.updated;
								pl = builder.withEntries(files, titles, desc, types).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled build is reported as
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						/* React to user action (cancellation) when waiting for the playlist to be expanded. */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						/* tell the world that the playlist has been expanded. */
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							final Intent bcint = new Intent();
							bcint.setAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcint.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							Audio239335_PlaylistManager.currentPlaylist = pl;
							bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(bcint);
						}
						// The save runs on the same worker thread after the broadcast, moving
						// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, fileName);
						}
					} else {
						/* There was a problem when parsing/expanding the playlist. */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(Audio239335_PlaylistManager.currentPlaylist, fileName);
			} else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		/* Intents are handled one at a time on a worker thread, so a cancel request
		 * has to be acted on here, before it is queued. */
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued: it flags the reader and builder, then calls
			// stopSelf. The CANCEL intent still reaches onHandleIntent, where it does nothing.
			if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a reader to write it to an app-private file, overwritten with
	 * MODE_PRIVATE. On success the early return skips the error path; any IOException is logged
	 * and falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistReader(pl);
			final Playlist.PlaylistReader pr = this.loader;
			try {
				if (pr != null) {
					pr.state = Playlist.PlaylistReader.ReaderState.WRITING;
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
						pr.write(dos);
						pr.state = Playlist.PlaylistReader.ReaderState.WRITTEN;
					} catch (IOException e) {
						// The reader is marked FAILED before rethrowing, so onDestroy does not
						// treat it as still writing.
						pr.state = Playlist.PlaylistReader.ReaderState.FAILED;
						throw e;
					}
					finally {
						// The stream is closed whether or not the write succeeded; an IOException
						// from close also reaches the outer catch.
						if (dos != null) { dos.close(); }
					}
					setStatus(PlaylistStatus.SAVED);
					final Intent bcint = new Intent();
					bcint.setAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcint.addCategory(Intent.CATEGORY_DEFAULT);
					bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(bcint);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns; the
	 * field copy is what the broadcasts carry.
	 */
	private void setStatus(final PlaylistStatus ps) {
		status = ps;
		final SharedPreferences settings = getSharedPreferences("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("STATUS", ps.name());
				ed.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the file name and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent bcint = new Intent();
		bcint.setAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.ERROR");
		bcint.addCategory(Intent.CATEGORY_DEFAULT);
		bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			bcint.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcint);
	}

}
