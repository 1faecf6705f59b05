/*
 * Runs as a started Android service that shows local notifications at scheduled times and can
 * repeat them at a fixed period. The action of each incoming intent chooses the work: schedule a
 * push, cancel everything, manage per-type message texts, or save or restore state. Tasks live in
 * a PushTaskHolder, and a Timer created on the first schedule checks them every minute, shows each
 * due task and queues its next occurrence. Tasks are written to a private file after each push,
 * after each tick that fired something and on destroy. They are read back when the system restarts
 * the service with a null intent, or on a restore action.
 */
package com.lorrario;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.beldetix.hero.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class LocalPushService extends Service {

    //------------------------------------------------------------------------

    public static final String PUSH_ACTION = "com.beldetix.hero.PUSH_ACTION";
    public static final String CANCEL_ALL_ACTION = "com.beldetix.hero.CANCEL_ALL_ACTION";
    public static final String CLEAR_TEXT_CACHE_ACTION = "com.beldetix.hero.CLEAR_TEXT_CACHE_ACTION";
    public static final String ADD_TEXT_ACTION = "com.beldetix.hero.ADD_TEXT_ACTION";
    public static final String SAVE_ACTION = "com.beldetix.hero.SAVE_ACTION";
    public static final String RESTORE_ACTION = "com.beldetix.hero.RESTORE_ACTION";

    /**
     * Period value meaning fire once. pushIntent marks such a task toRemove, so it gets no
     * continuation.
     */
    public static final int PERIOD_ONCE = -1;

    public static final String PUSH_ACTION_date = "date";   // long, When must be thrown push, timemillis
    /**
     * Interval in milliseconds added to the previous due time for each repeat. When the extra is
     * missing, it defaults to PERIOD_ONCE.
     */
    public static final String PUSH_ACTION_period = "period"; // long
    /**
     * Selects the text list for a push. A missing extra gives -1, and push and add-text intents
     * are then ignored.
     */
    public static final String PUSH_ACTION_type = "type";   // int
    public static final String ADD_TEXT_ACTION_text = "text";

    /**
     * Types at or above this value get a new one-text list on every add, replacing earlier texts,
     * so only the latest one is kept. Lower types accumulate their texts.
     */
    public static final int UNIQUE_MESSAGE_BASE = 1000;

    public LocalPushService() {
    }

    //---------------------------------------------------------------------------

    private class LocalPushTask {

        /**
         * One scheduled notification with fixed content and timing. Repeating does not change a
         * task; getContinuation builds a new one instead.
         */
        public LocalPushTask(int icon, String title, String text, int nType, boolean toRemove, long when, long period) {
            this._icon = icon;
            this._title = title;
            this._text = text;
            this._toRemove = toRemove;
            this._type = nType;
            this._when = when;
            this._period = period;
        }

        public long getTime() {
            return _when;
        }

        /**
         * Returns null for one-shot tasks; otherwise the next time is _when + _period. For
         * example, a task due at 1000000 with period 3600000 continues at 4600000. The next time
         * counts from the scheduled time, not the firing time, so after a long gap the
         * continuation may already be due and fire on the next tick.
         */
        public LocalPushTask getContinuation() {
            if (_toRemove)
                return null;

            return new LocalPushTask(_icon, _title, _text, _type, _toRemove, _when + _period, _period);
        }

        /**
         * Absorbs every Throwable itself. A notification that fails to show still counts as
         * performed in updateAll and still gets its continuation.
         */
        public void run() {
            try {
                Log.d(TAG, "Running notification task...");
                showPushNotification();
                Log.d(TAG, "...done");
            } catch (Throwable e) {
                Log.e(TAG, "Exception on running notification task", e);
            }
        }

        /**
         * Every notification uses the same NOTIFICATIONS_ID, so a new one replaces the one already
         * shown instead of stacking. Tapping it starts the app's launcher activity through a
         * PendingIntent with request code 0.
         */
        private void showPushNotification() {
            Context appContext = getApplicationContext();
            String packageName = appContext.getPackageName();
            Intent launchMainIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, launchMainIntent, 0);

            RemoteViews layout = new RemoteViews(getPackageName(), R.layout.notification_layout);
            layout.setTextViewText(R.id.notification_title, _title);
            layout.setTextViewText(R.id.notification_text, _text);
            layout.setImageViewResource(R.id.notification_image, _icon);

            Notification notification =
                    new NotificationCompat.Builder(appContext)
                            .setSmallIcon(_icon)
                            .setContentTitle(_title)
                            .setContentText(_text)
                            .setWhen(_when)
                            .setContent(layout)
                            .setContentIntent(pendingIntent)
                            .build();
            _notificationManager.notify(NOTIFICATIONS_ID, notification);
        }

        /**
         * Field order must match taskFromStream exactly: icon, text, title, toRemove, type,
         * period, when. Records carry no count or separator, so any change here makes existing
         * files unreadable.
         */
        public void save(DataOutputStream output) throws IOException {
            output.writeInt(_icon);
            output.writeUTF(_text);
            output.writeUTF(_title);
            output.writeBoolean(_toRemove);
            output.writeInt(_type);
            output.writeLong(_period);
            output.writeLong(_when);
        }

        private final int _icon;
        private final String _title;
        private final String _text;
        private final boolean _toRemove;
        private final int _type;
        private final long _when;
        private final long _period;
    }

    /**
     * Reads one record in save order. An EOFException at the start of a record is how loadState
     * detects the end of the file.
     */
    private LocalPushTask taskFromStream(DataInputStream input) throws IOException {
        int icon = input.readInt();
        String text = input.readUTF();
        String title = input.readUTF();
        boolean toRemove = input.readBoolean();
        int type = input.readInt();
        long period = input.readLong();
        long when = input.readLong();
        return new LocalPushTask(icon, title, text, type, toRemove, when, period);
    }

    /**
     * Guards the task list with its own monitor, because the Timer thread and the service's
     * main-thread calls both reach it.
     */
    private class PushTaskHolder {

        public synchronized void addTask(LocalPushTask task) {
            _tasks.add(task);
        }

        public synchronized void clear() {
            _tasks.clear();
        }

        public synchronized void save(DataOutputStream output) throws IOException {
            for (LocalPushTask task : _tasks) {
                task.save(output);
            }
        }

        /**
         * Swaps in a fresh list and refills it with tasks not yet due plus the continuations of
         * tasks that fired, so the loop never adds to the list it is iterating. A task fires only
         * when now is strictly past its time.
         */
        public synchronized void updateAll() {
            ArrayList<LocalPushTask> tasks = _tasks;
            _tasks = new ArrayList<LocalPushTask>();

            boolean taskPerformed = false;

            for (LocalPushTask task : tasks) {
                // now is read again for each task, so a slow notification can make a later task in
                // the same pass due.
                long now = System.currentTimeMillis();
                if (now > task.getTime()) {
                    Log.d(TAG, "Task when: " + task.getTime() + ", now: " + now);
                    try {
                        task.run();
                        LocalPushTask continuation = task.getContinuation();
                        taskPerformed = true;
                        if (continuation != null) {
                            _tasks.add(continuation);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Exception on task update", e);
                    }
                } else {
                    _tasks.add(task);
                }
            }

            // Only passes that fired something write the file, so a tick with nothing due does no
            // file I/O.
            if (taskPerformed) {
                saveState();
            }
        }

        private ArrayList<LocalPushTask> _tasks = new ArrayList<LocalPushTask>();
    }

    //---------------------------------------------------------------------------

    private static final Random rand = new Random(System.currentTimeMillis());
    private static final long UPDATE_PERIOD = 60000; // 1 minute
    private static final String INSTANCE_FILE = "localPushService.data";
    private static final int NOTIFICATIONS_ID = 1;
    /**
     * Shown when no texts are registered for a type.
     */
    private static final String DEFAULT_TEXT = "Hi!";
    private static final int DEFAULT_TYPE = -1;

    //--------------------------------------------------------------------------------

    private final PushTaskHolder _taskHolder = new PushTaskHolder();
    private Timer _timer = null;
    private NotificationManagerCompat _notificationManager = null;
    /**
     * Texts by push type, held only in memory and never saved. Restored tasks keep the text stored
     * with them, but new pushes after a restart fall back to DEFAULT_TEXT until texts are added
     * again.
     */
    private final Map<Integer, List<String>> _texts = new TreeMap<Integer, List<String>>();
    /**
     * Set before the file is read, so a load that fails partway is not retried. RESTORE_ACTION is
     * ignored once this is set.
     */
    private boolean _isLoaded = false;

    private static final String TAG = LocalPushService.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        _notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread before the final save, so no tick runs during or after it.
        if (_timer != null) {
            _timer.cancel();
        }
        saveState();
        super.onDestroy();
    }

    /**
     * Overwrites the file with every current task. The lock on the service is taken here, then the
     * holder's lock inside save.
     */
    private synchronized void saveState() {
        Log.d(TAG, "Saving local push service state...");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(unsyncGetDataFile()));
            _taskHolder.save(out);
            Log.d(TAG, "...completed");
        } catch (IOException e) {
            Log.e(TAG, "Error saving service state", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error saving service state", e);
            }
        }
    }

    /**
     * Reads records until end of file and schedules each one. Scheduling also starts the timer
     * when at least one record exists.
     */
    private synchronized void loadState() {
        if (_isLoaded) {
            return;
        }

        _isLoaded = true;

        try {
            File dataFile = unsyncGetDataFile();
            if (dataFile.exists()) {
                Log.d(TAG, "Loading local push service state...");
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new FileInputStream(dataFile));

                    int counter = 0;
                    try {
                        // The loop ends only through an exception. A file cut off mid-record also
                        // ends as EOF, and the tasks read before that point stay scheduled.
                        while (true) {
                            LocalPushTask task = taskFromStream(in);
                            scheduleTask(task);
                            ++counter;
                        }
                    } catch (EOFException eof) {
                        Log.d(TAG, "...completed. " + Integer.toString(counter) + " task(s) loaded");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error loading service state", e);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } else {
                Log.i(TAG, "File " + INSTANCE_FILE + " doesn't exist.");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error loading service state", e);
        }
    }

    /**
     * With START_STICKY the system recreates a killed service and calls this with a null intent,
     * which is the cue to reload tasks from the file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(TAG, "Starting");
            if (intent == null) {
                loadState();
            } else {
                processIntent(intent);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Exception on service start", e);
        }

        return START_STICKY;
    }

    /**
     * Dispatches on the intent's action, and any action not listed here does nothing.
     */
    private void processIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals(PUSH_ACTION)) {
            pushIntent(intent);
        } else if (action.equals(CANCEL_ALL_ACTION)) {
            // Clears tasks in memory, shown notifications and the file, so nothing comes back on
            // restart.
            cancelAll();
            clearStoredState();
        } else if (action.equals(CLEAR_TEXT_CACHE_ACTION)) {
            clearTexts();
        } else if (action.equals(ADD_TEXT_ACTION)) {
            addTextIntent(intent);
        } else if (action.equals(SAVE_ACTION)) {
            saveState();
        } else if (action.equals(RESTORE_ACTION) && !_isLoaded) {
            cancelAll();
            loadState();
        }
    }

    private void addTextIntent(Intent intent) {
        Log.d(TAG, "Add");
        int type = intent.getIntExtra(PUSH_ACTION_type, DEFAULT_TYPE);
        if (type == DEFAULT_TYPE) {
            return;
        }

        String text = intent.getStringExtra(ADD_TEXT_ACTION_text);
        if (text != null) {
            addText(type, text);
        }
    }

    /**
     * Builds a task from the extras, with the time defaulting to now and the period to once.
     * Title, text and icon are fixed at this moment, so later text changes do not affect the task.
     */
    private void pushIntent(Intent intent) {
        long when = intent.getLongExtra(PUSH_ACTION_date, System.currentTimeMillis());

        Log.d(TAG, "Push " + when);

        long period = intent.getLongExtra(PUSH_ACTION_period, PERIOD_ONCE);
        int type = intent.getIntExtra(PUSH_ACTION_type, DEFAULT_TYPE);
        if (type == DEFAULT_TYPE) {
            return;
        }

        String title = getTitleByType(type);
        String text = getTextByType(type);
        int icon = getIconByType(type);

        // toRemove is true only for exactly PERIOD_ONCE. Any other value, including 0, produces
        // continuations.
        LocalPushTask task = new LocalPushTask(icon, title, text, type, period == PERIOD_ONCE, when, period);
        scheduleTask(task);

        saveState();
    }

    /**
     * The type is not used: every push gets the app name as its title, or an empty string if that
     * resource is missing.
     */
    private String getTitleByType(int nPushType) {
        String title = "";
        try {
            title = getResources().getString(R.string.app_name);
        } catch (Resources.NotFoundException e) {
        }
        return title;
    }

    /**
     * Picks an entry at random. For example, with three texts a nextFloat of 0.7 gives (int)2.1,
     * which is index 2. For an empty list the clamp yields -1, which gives DEFAULT_TEXT, as do a
     * missing list and a null entry.
     */
    private String getTextByType(int nPushType) {
        final List<String> textList = _texts.get(nPushType);
        String text;
        if (textList == null) {
            text = DEFAULT_TEXT;
        } else {
            int index = (int) ((rand.nextFloat() * textList.size()));
            if (index >= textList.size()) {
                index = textList.size() - 1;
            }

            if (index < 0) {
                text = DEFAULT_TEXT;
            } else {
                if (textList.get(index) != null) {
                    text = textList.get(index);
                } else {
                    text = DEFAULT_TEXT;
                }
            }
        }

        return text;
    }

    private int getIconByType(int type) {
        return R.drawable.app_icon;
    }

    /**
     * A cancelled Timer cannot accept new tasks, so the field is nulled and the next schedule
     * creates a fresh Timer.
     */
    private void cancelAll() {
        Log.d(TAG, "Cancel");
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _taskHolder.clear();
        _notificationManager.cancelAll();
    }

    private synchronized void clearStoredState() {
        unsyncGetDataFile().delete();
    }

    /**
     * One timer serves all tasks, with its first run after one UPDATE_PERIOD. A task due
     * immediately therefore shows up to about a minute later.
     */
    private void createTimer() {
        if (_timer == null) {
            _timer = new Timer();
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The service lock is taken before the holder's, in the same order as
                    // saveState, so a tick and a save on the main thread cannot deadlock.
                    synchronized (LocalPushService.this) {
                        _taskHolder.updateAll();
                    }
                }

            }, UPDATE_PERIOD, UPDATE_PERIOD);
        }
    }

    private void scheduleTask(LocalPushTask task) {
        createTimer();
        _taskHolder.addTask(task);
    }

    private void clearTexts() {
        Log.d(TAG, "Clear text");
        _texts.clear();
    }

    /**
     * For types below UNIQUE_MESSAGE_BASE the list grows with each call, duplicates included.
     */
    private void addText(int type, String text) {
        List<String> l = null;

        if (type >= UNIQUE_MESSAGE_BASE) {
            l = null;// Do nothing, create new;
        } else {
            l = _texts.get(type);
        }

        if (l == null) {
            l = new ArrayList<String>();
            _texts.put(type, l);
        }

        l.add(text);
    }

    /**
     * Resolves the file in the app's private files directory. Every caller shown holds the service
     * lock while using it.
     */
    private File unsyncGetDataFile() {
        return getFileStreamPath(INSTANCE_FILE);
    }
}
