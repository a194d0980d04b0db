/*
 * Hosts the app under Robolectric for both the command line and the tests: main hands its
 * arguments to the run test through a system property, and each test makes its own Start. device
 * must come first, since it resets the shared service table and creates the task pool that idle
 * waits on; start adds the pushed files and a launch, and act performs one user action and then
 * idles. Starts and binds are posted to the main looper and served from one Running record per
 * component, which settleServices retires once the service is neither started nor bound. screen
 * both renders the state and consumes what has happened since the last call, so allow can answer a
 * settings screen only after a screen call has recorded it.
 */
package com.sylarel.tickingclocksounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs the app on Robolectric and stands in for what Android, the device and the user do.
 * Files named on the command line go into the app's files folder first, as adb push would; then the
 * user's actions are read one a line, from standard input or from the file after --actions, and after
 * each one the screen is printed. The tests drive the app through the same host, whose service and
 * activity shadows robolectric.properties names. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * A test run through JUnit can't take arguments, so they travel joined by newlines in a system
     * property; every failure's stack trace is printed, and the exit code is 0 only when run
     * passed.
     */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        BufferedReader actions = new BufferedReader(new InputStreamReader(System.in));
        List<File> pushed = new ArrayList<>();
        // The default "" splits into one empty string, which is skipped, so a run without the
        // property pushes nothing and reads actions from standard input.
        String[] args = System.getProperty("start.args", "").split("\n");
        for (int i = 0; i < args.length; i++) {
            // --actions takes the next argument as the action file; any other non-empty argument
            // is a file to push.
            if (args[i].equals("--actions")) {
                actions = Files.newBufferedReader(Paths.get(args[++i]));
            } else if (args[i].length() > 0) {
                pushed.add(new File(args[i]));
            }
        }
        start(pushed.toArray(new File[0]));
        System.out.println(screen());
        // Blank lines are skipped; each action is echoed with "> " before the screen that follows
        // it.
        for (String line; (line = actions.readLine()) != null; ) {
            if (line.trim().length() > 0) {
                System.out.println("> " + line.trim());
                act(line.trim());
                System.out.println(screen());
            }
        }
    }

    // Android: one instance of each service, shared by binding and starting

    private static final Map<ComponentName, Running> services = new HashMap<>();
    /**
     * Static because the AsyncTask shadow takes its executor globally; idle counts its active
     * threads to tell when background work is done.
     */
    private static ThreadPoolExecutor tasks;

    /**
     * One service instance and its state: started until a stopSelf that counts, bound while
     * connections is non-empty, with the binder kept so later binds reuse it. lastStartId counts
     * the starts, and seenStopId holds the stop id read in the previous settle.
     */
    private static final class Running {
        ServiceController<? extends Service> controller;
        Service service;
        IBinder binder;
        Intent bindIntent;
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        int lastStartId;
        int seenStopId;
    }

    /**
     * Replaces the context's start, bind and unbind, so every context in the app shares the one
     * service table.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            // Posted rather than run inline, so onStartCommand runs on the next main-looper pass,
            // and the caller gets the component back at once.
            onMain(new Runnable() {
                @Override
                public void run() {
                    Running running = running(intent);
                    running.started = true;
                    // Start ids rise from 1 for each instance; settleServices compares stopSelf
                    // ids with the latest one.
                    running.service.onStartCommand(intent, 0, ++running.lastStartId);
                }
            });
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    Running running = running(intent);
                    // onBind runs only for the first binding, and later connections get the same
                    // binder; bindIntent keeps that first intent for onUnbind.
                    if (running.binder == null) {
                        running.bindIntent = intent;
                        running.binder = running.service.onBind(intent);
                    }
                    running.connections.add(connection);
                    connection.onServiceConnected(intent.getComponent(), running.binder);
                }
            });
            // Reports success at once, before the posted bind has run.
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(final ServiceConnection connection) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    for (Running running : services.values()) {
                        // Removing the last connection unbinds; the service itself ends later in
                        // settleServices, and only if it isn't also started.
                        if (running.connections.remove(connection) && running.connections.isEmpty()) {
                            running.service.onUnbind(running.bindIntent);
                            running.binder = null;
                        }
                    }
                }
            });
        }
    }

    /** Android's managed dialogs: showDialog prepares the dialog on every show, and removeDialog dismisses it. */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // A dialog that already exists is prepared again here before the super call shows it;
            // onPrepareDialog is protected, hence the reflective call.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            // Dismissed first, since screen lists every shown dialog that is still showing.
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    private static void onMain(Runnable runnable) {
        // The work runs at the main looper's next idle, never inside the caller.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    private static Running running(Intent intent) {
        Running running = services.get(intent.getComponent());
        if (running == null) {
            running = new Running();
            try {
                Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
                running.controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.service = running.controller.get();
            services.put(intent.getComponent(), running);
        }
        return running;
    }

    /** Ends the services that are neither started nor bound; tells whether an IntentService still has work. */
    private static boolean settleServices() {
        boolean busy = false;
        List<Running> ended = new ArrayList<>();
        for (Iterator<Running> it = services.values().iterator(); it.hasNext(); ) {
            Running running = it.next();
            ShadowService shadow = shadowOf(running.service);
            if (shadow.isStoppedBySelf()) {
                // stopSelf() stops at once, stopSelf(id) only when id is the latest start's
                int stopId = shadow.getStopSelfId();
                if (stopId == running.lastStartId || stopId == running.seenStopId) {
                    running.started = false;
                }
                running.seenStopId = stopId;
                // Clearing the shadow's flag makes the next settle react only to a new stopSelf
                // call.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
            }
            // Only a started IntentService counts as busy, so other started services can keep
            // running without holding idle open.
            busy |= running.started && running.service instanceof IntentService;
            if (!running.started && running.connections.isEmpty()) {
                it.remove();
                ended.add(running);
            }
        }
        for (Running running : ended) {
            running.controller.destroy();
        }
        return busy;
    }

    /** Lets the app run until nothing is left to do now: the main thread, services and background tasks. */
    void idle() {
        // Ends after three quiet rounds in a row, where the looper is idle, no started
        // IntentService remains and no task is active. Any busy round resets the count to 0 and
        // waits 10 ms, a quiet one 2 ms, giving background threads time to post back. Busy, quiet,
        // quiet, quiet ends after the fourth round.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // tasks stays null until device has run, so idle needs device first.
            boolean busy = settleServices() | tasks.getActiveCount() > 0;
            quiet = (busy || !shadowOf(Looper.getMainLooper()).isIdle()) ? 0 : quiet + 1;
            try {
                Thread.sleep(quiet == 0 ? 10 : 2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // The device: storage, the media decoder, MediaStore

    private final Map<DataSource, Integer> durations = new HashMap<>();
    /**
     * Registered for the MediaStore authority on each device call, so inserts go to the host that
     * set the device up last.
     */
    final MediaStoreProvider mediaStore = new MediaStoreProvider();

    /** Android's MediaStore, keeping the rows it is given. */
    static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned id is the row's 1-based position, so the id minus one indexes rows;
            // query and the other operations do nothing.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The length of a WAV file from its header, as the device's decoder reads it; null when it is no WAV. */
    static Integer wavDuration(InputStream in) throws IOException {
        // Needs the full 44-byte header and the expected tag in its first four bytes. The duration
        // in milliseconds is the data size at offset 40 times 1000 over the byte rate at offset
        // 28, so 88200 data bytes at 44100 bytes a second give 2000 ms.
        byte[] header = new byte[44];
        int count = in.readNBytes(header, 0, header.length);
        ByteBuffer bytes = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (count < header.length || bytes.getInt(0) != 0x46464952) {
            return null;
        }
        // The product is taken in long so a large data size can't overflow before the division.
        return (int)(bytes.getInt(40) * 1000L / bytes.getInt(28));
    }

    void device() {
        // Forgets every service instance and replaces the task pool, so each setup starts with
        // nothing running.
        services.clear();
        tasks = (ThreadPoolExecutor)Executors.newCachedThreadPool();
        // AsyncTasks run on this pool, where idle can count them.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings switch starts off.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Media opened from a file descriptor gets a key made of the descriptor and the offset;
        // when the bytes there are a WAV, its duration is stored under that key so the media
        // player shadow can report it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                Integer duration = wavDuration(Channels.newInputStream(channel.position(offset)));
                if (duration != null) {
                    durations.put(DataSource.toDataSource(key), duration);
                }
            } catch (IOException e) {
                // not media the device can read
            }
            return key;
        });
        // A source with no stored duration is opened as a URL and its header read; a failed read
        // or non-WAV bytes give null and no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer duration = durations.get(source);
            if (duration == null) {
                try (InputStream in = new URL(ReflectionHelpers.getField(source, "dataSource")).openStream()) {
                    duration = wavDuration(in);
                } catch (IOException e) {
                    return null;
                }
            }
            return duration != null ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null;
        });
    }

    /** The system's switch that lets the app change the system settings. */
    static void allowWriteSettings(int mode) {
        // Sets the app op for this process's uid and package; the callers pass MODE_ALLOWED or
        // MODE_ERRORED.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // The user and the screen

    private ActivityController<Audio239335> controller;
    Audio239335 activity;
    /**
     * Set by screen when the activity starts something for a result other than a permission
     * request; allow answers it with RESULT_OK.
     */
    private ShadowActivity.IntentForResult pendingResult;
    /**
     * The last permission request that allow answered, so neither allow nor screen handles it
     * twice.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * The toast count at the last look; only the latest toast's text is printed, even when several
     * were shown since.
     */
    private int toastsSeen;

    /** Sets the device up, pushes the files into the app's files folder, and launches the screen. */
    void start(File... pushed) throws IOException {
        device();
        for (File file : pushed) {
            File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), file.getName());
            Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The pushed file keeps its timestamp, so a pushed playlist is judged fresh or stale
            // by its own age.
            target.setLastModified(file.lastModified());
        }
        launch();
    }

    /** A playlist file, as the app writes it, holding the given items (JSON objects). */
    static File playlist(String... items) throws IOException {
        // Named like the file the launch saves, so pushing it replaces the app's playlist.
        File file = new File(Files.createTempDirectory("push").toFile(), "Audio239335_playlist.json");
        Files.write(file.toPath(), ("{\"name\": \"Audio239335/playlist_721464_667721_239335\", \"items\": ["
            + String.join(",", items) + "]}").getBytes("UTF-8"));
        return file;
    }

    /** A web server on this machine, for the tests' streams, status pages and downloads. */
    static HttpServer server() throws IOException {
        // Port 0 picks a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static void serve(HttpServer server, String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is sent up front, so the response goes out with a fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The broadcasts sent with {@code action}, oldest first. */
    static List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        // Filtered anew on each call from everything the application has broadcast; nothing is
        // cleared between calls.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Picks the screen's context item of {@code group} for track {@code index}, as a menu would. */
    void contextItem(int group, int index) {
        // The RoboMenu item carries the group and the track index as the item id, with an empty
        // title.
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenu(activity).add(group, index, 0, ""));
        idle();
    }

    void launch() {
        // setup takes the activity through creation, start, resume and its first layout; idle then
        // lets the launch's services and tasks finish.
        controller = Robolectric.buildActivity(Audio239335.class).setup();
        activity = controller.get();
        idle();
    }

    void act(String line) {
        // After quit the next action reopens the screen first.
        if (activity == null) {
            launch();
        }
        // At most three words, so a menu label with spaces stays whole in the third.
        String[] words = line.split(" ", 3);
        String verb = words[0];
        if (verb.equals("tap")) {
            // Rows are counted from 0 among the children of the list's first child.
            row(Integer.parseInt(words[1])).performClick();
        } else if (verb.equals("hold")) {
            row(Integer.parseInt(words[1])).performLongClick();
            idle();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            ListView items = menu.getListView();
            // Clicks every item whose label matches exactly; an unknown label clicks nothing.
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItemAtPosition(i).toString().equals(words[2])) {
                    shadowOf(menu).clickOnItem(i);
                }
            }
        } else if (verb.equals("click")) {
            view(words[1]).performClick();
        } else if (verb.equals("menu")) {
            Menu menu = shadowOf(activity).getOptionsMenu();
            int id = id(words[1]);
            // The item is looked up by resource name; a name with no item in the menu is ignored.
            if (menu.findItem(id) != null) {
                menu.performIdentifierAction(id, 0);
            }
        } else if (verb.equals("seek")) {
            SeekBar bar = (SeekBar)view("seekbar");
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            // Mimics a drag: touch start, the new progress reported as coming from the user, then
            // touch end, so listeners that wait for the end of the touch still act.
            listener.onStartTrackingTouch(bar);
            bar.setProgress(Integer.parseInt(words[1]));
            listener.onProgressChanged(bar, bar.getProgress(), true);
            listener.onStopTrackingTouch(bar);
        } else if (verb.equals("wait")) {
            // Advances the main looper's clock by the given milliseconds, running whatever falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
        } else if (verb.equals("ok") || verb.equals("cancel")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ok and cancel press the positive or negative button when it is visible; otherwise,
            // or when the dialog is no AlertDialog, the dialog is cancelled.
            View button = (dialog instanceof AlertDialog) ? ((AlertDialog)dialog).getButton(
                verb.equals("ok") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE) : null;
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
            } else {
                dialog.cancel();
            }
        } else if (verb.equals("allow")) {
            allow();
        } else if (verb.equals("quit")) {
            // Takes the activity through pause, stop and destroy, and clears it so screen reports
            // the screen closed.
            controller.pause().stop().destroy();
            activity = null;
        }
        // Every action ends with idle, so the screen that follows shows its full effect.
        idle();
    }

    /** Grants what the app asked for: the settings screen's switch, else the pending permission. */
    private void allow() {
        // A result recorded by screen comes before any permission request; only a write-settings
        // screen turns the switch on before the result returns as OK. A new request is granted in
        // full: the zeroed int array is PERMISSION_GRANTED for every permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (pendingResult != null) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(pendingResult.intent.getAction())) {
                allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            }
            shadowOf(activity).receiveResult(pendingResult.intent, Activity.RESULT_OK, null);
            pendingResult = null;
        } else if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView)view("recycler");
        // The track index counts children of the list's first child, which must be a ViewGroup
        // holding the rows.
        return ((ViewGroup)list.getChildAt(0)).getChildAt(index);
    }

    private int id(String name) {
        // Resolved by resource name at run time; an unknown name gives 0, so view finds nothing.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View view(String idName) {
        return activity.findViewById(id(idName));
    }

    /** What the screen shows now, and what happened since the last look. */
    String screen() {
        StringBuilder out = new StringBuilder();
        if (activity == null) {
            // Returns before anything is consumed, so after quit the pending intents and toasts
            // wait for the next look.
            return "(the screen is closed)\n";
        }
        List<String> buttons = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), false, out, buttons);
        // The layout must hold a seekbar, since every look reads it.
        SeekBar bar = (SeekBar)view("seekbar");
        out.append("seek bar: ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
        out.append("buttons: ").append(String.join(" ", buttons)).append('\n');
        // The set drops repeats from the shown-dialogs list and keeps the order they were shown
        // in.
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                out.append("dialog:\n");
                texts(dialog.getWindow().getDecorView(), false, out, new ArrayList<String>());
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // Drained from the shadow on each look; a for-result start that isn't a permission request
        // becomes pendingResult, the latest one winning.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                pendingResult = started;
            }
        }
        // Permission requests are left out of the started lines, since the asks-for line reports
        // them.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue;
            }
            out.append("started: ").append(started.getAction()).append(' ').append(started.getType())
                .append(' ').append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        // Printed on every look until allow answers this request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            out.append("asks for: ").append(String.join(" ", request.requestedPermissions)).append('\n');
        }
        String[][] sounds = {{"ringtone", Settings.System.RINGTONE}, {"notification", Settings.System.NOTIFICATION_SOUND},
            {"alarm", Settings.System.ALARM_ALERT}};
        for (String[] sound : sounds) {
            String uri = Settings.System.getString(activity.getContentResolver(), sound[1]);
            if (uri != null) {
                // The row is found through the URI's id, as insert assigned it.
                ContentValues row = mediaStore.rows.get((int)ContentUris.parseId(Uri.parse(uri)) - 1);
                out.append("system ").append(sound[0]).append(": ").append(row.getAsString(MediaStore.MediaColumns.TITLE))
                    .append(" (").append(row.getAsString(MediaStore.MediaColumns.DATA)).append(")\n");
            }
        }
        return out.toString();
    }

    /** The visible texts under {@code view} in order, the current row marked with '>'. */
    private void texts(View view, boolean current, StringBuilder out, List<String> buttons) {
        // An invisible or gone view hides its whole subtree, and an activated view marks all the
        // text under it as current. A TextView with text is printed and not descended into, an
        // ImageButton with an id adds its resource name to buttons, and an empty TextView prints
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        current |= view.isActivated();
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            out.append(current ? "> " : "  ").append(((TextView)view).getText()).append('\n');
        } else if (view instanceof ImageButton && view.getId() != View.NO_ID) {
            buttons.add(view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                texts(((ViewGroup)view).getChildAt(i), current, out, buttons);
            }
        }
    }
}
