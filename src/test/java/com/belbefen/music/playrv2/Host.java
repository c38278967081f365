package com.belbefen.music.playrv2;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbefen.music.playrv2.Widget.FastScroller;
import com.mobeta.android.dslv.DragSortListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts the activities and services the app asks for, lets time pass, and finds,
 * clicks and reads views as a user would. Used by the tests and by HostSession, the interactive start.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The top of the deque is the screen shown; current() reads it.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final List<Service> services = new ArrayList<>();
    /** What the app asked other apps to open (a store page, a mail, a share). */
    public final List<Intent> outside = new ArrayList<>();
    /** Draws a frame of the screen at each step of time, as a display would; scrolls and drawers settle on draws. */
    public boolean drawFrames;
    /** Lets a wait of up to a minute take as long on the wall clock, as on a device: the player's position timer runs in real time. */
    public boolean wallClock;
    /**
     * Allocated on the first drawn frame and reused for every later one.
     */
    private Bitmap frame;
    /**
     * How many of the shown toasts newToasts has already returned.
     */
    private int toastsRead;
    /** The field typed into last: the focused one, where the window does not keep focus. */
    private EditText typed;
    /**
     * Static, so each new host can finish the screens of the one before it in the same JVM.
     */
    private static Host last;
    private static final String NO_SCREEN = "no screen of the app is showing";
    /** The host's own binding of each started service that the app also binds, so it outlives the app's screens, as on a device. */
    private final ServiceConnection started = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** A new host finishes the last one's activities, so work they started in the background ends without a screen. */
    public Host() {
        // Finishing, not destroying, so each screen's own finish handling runs.
        if (last != null) for (ActivityController<? extends Activity> c : last.activities) c.get().finish();
        last = this;
    }

    public Activity start(Class<? extends Activity> launcher, Intent intent) {
        // setup takes the activity through create, start and resume.
        activities.push(Robolectric.buildActivity(launcher, intent).setup());
        pump(200);
        return current();
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** The screen on top made again from its saved state, as on a rotation. */
    public Activity recreate() {
        // Recreates only the top screen; the stack must not be empty.
        activities.peek().recreate();
        pump(200);
        return current();
    }

    /** The screen on top, for a command that acts on it. */
    private Activity shown() {
        if (current() == null) throw new IllegalStateException(NO_SCREEN);
        return current();
    }

    public List<Service> services() {
        return services;
    }

    /** Lets ms of time pass on the main looper, while background threads run, and does what the system would. */
    public void pump(long ms) {
        // Steps of ms/100, at least 50 ms; the loop runs through t == ms, so pump(200) idles 5
        // steps, 250 ms, and pump(10000) 101 steps of 100 ms.
        long step = Math.max(50, ms / 100);
        for (long t = 0; t <= ms; t += step) {
            try {
                // Sleeping gives background threads real time. With wallClock each step sleeps its
                // own length, but only for waits up to a minute; otherwise each step sleeps 10 ms.
                Thread.sleep(wallClock && ms <= 60000 ? step : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Advances the main looper's clock by one step, running what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            deliver();
            // The first frame allocates 1080 by 1920; later frames draw into the same bitmap.
            if (drawFrames && current() != null) draw(frame == null ? frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888) : frame);
        }
    }

    private void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Drains every service start queued since the last step.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // An instance the app already bound is reused, and so is one the host started
                // before; only if neither exists is a new one built.
                Service running = bound(intent.getComponent());
                for (Service s : services) if (s.getClass() == cls) running = s;
                if (running == null) running = Robolectric.buildService(cls, intent).create().get();
                else if (!services.contains(running)) app.bindService(new Intent().setComponent(intent.getComponent()), started, 0);
                if (!services.contains(running)) services.add(running);
                // The start id grows with the number of services held.
                running.onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                // a service of another app: nothing to start here
            }
        }
        // Activities started from each screen, then those started from the application context.
        for (Activity a : allActivities()) {
            while ((intent = shadowOf(a).getNextStartedActivity()) != null) open(intent);
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) open(intent);
        // Finished screens on top are torn down in order, and the one uncovered is restarted and
        // resumed.
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) activities.peek().restart().resume();
        }
        // A copy, since finished screens below the top are removed while iterating; those are
        // destroyed without a resume.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && c != activities.peek()) {
                activities.remove(c);
                c.destroy();
            }
        }
    }

    /** The instance Robolectric made when the app bound this service (robolectric.bindRealServices), if any. */
    private static Service bound(ComponentName component) {
        try {
            // Reads Robolectric's internal fields by name; if one is not found, this throws
            // IllegalStateException.
            Object services = field(ShadowInstrumentation.class, "realBoundServices").get(Shadow.extract(InstrumentationRegistry.getInstrumentation()));
            Object record = ((Map<?, ?>) field(services.getClass(), "records").get(services)).get(component);
            return record == null ? null : (Service) field(record.getClass(), "service").get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private List<Activity> allActivities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : activities) list.add(c.get());
        return list;
    }

    private void open(Intent intent) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        // An intent no activity resolves, or one of another package, is recorded in outside and
        // not started.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // The screen it covers is paused and stopped before the new one is pushed, as on a
            // device.
            if (!activities.isEmpty()) activities.peek().pause().stop();
            // The resolved component is written back into the intent before the activity is built.
            intent.setComponent(component);
            activities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another app (a file manager) opening this file: the system's view intent with its uri and type, to the activity that takes it. */
    public void open(File file) {
        Uri uri = Uri.fromFile(file.getAbsoluteFile());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        // NEW_TASK because it starts from the application context; deliver picks it up on the
        // pump.
        app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump(500);
    }

    /** The back key: to a showing dialog (only a cancelable one closes on it), else a popup menu, else the screen. */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A showing dialog gets the key first, as a down and up pair.
        if (dialog != null && dialog.isShowing()) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) dialog.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        } else if (popup != null && shadowOf(popup).isShowing()) popup.dismiss();
        else shown().onBackPressed();
        pump(100);
    }

    /** Clicks a dialog button, popup or options menu item, list row or view, by its text or its "@id" name. */
    public boolean click(String target) {
        boolean done = clickIn(target);
        pump(200);
        return done;
    }

    private boolean clickIn(String target) {
        // Order matters: dialog, popup, screen views, off-screen list rows, options menu, then
        // notifications.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View v = find(dialog.getWindow().getDecorView(), target);
            if (v != null) return press(v);
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            MenuItem item = findItem(popup.getMenu(), target);
            if (item != null) {
                // Dismissed before its listener runs, as a real menu closes on a pick.
                popup.dismiss();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return true;
            }
        }
        Activity activity = current();
        // With no screen showing, only a notification can be clicked.
        if (activity == null) return clickNotification(target);
        View root = activity.getWindow().getDecorView();
        View v = find(root, target);
        if (v == null) v = scrollTo(root, target);
        if (v != null) return press(v);
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu == null ? null : findItem(menu, target);
        if (item != null) {
            activity.onOptionsItemSelected(item);
            return true;
        }
        return clickNotification(target);
    }

    /** Opens the posted notification with this title or text, or presses its action with this title or "@icon" name. */
    private boolean clickNotification(String target) {
        try {
            for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
                Notification n = posted.getNotification();
                // String.valueOf turns a missing title or text into "null", so only that literal
                // target matches it.
                if (target.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        || target.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    n.contentIntent.send();
                    return true;
                }
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    if (target.equalsIgnoreCase(String.valueOf(n.actions[i].title)) || matchesId(n.actions[i].icon, target)) {
                        n.actions[i].actionIntent.send();
                        return true;
                    }
                }
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent fails the step.
            throw new IllegalStateException(e);
        }
        return false;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's posted notifications: title, text and actions (by title, else by "@icon" name). */
    public List<String> notifications() {
        List<String> list = new ArrayList<>();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A missing title is appended as "null".
            StringBuilder line = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) line.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                String title = String.valueOf(n.actions[i].title);
                // An action with an empty title is listed by its icon's resource name.
                line.append(i == 0 ? " | actions: " : ", ").append(title.isEmpty() && n.actions[i].icon > 0 ? "@" + app.getResources().getResourceEntryName(n.actions[i].icon) : title);
            }
            list.add(line.toString());
        }
        return list;
    }

    /** The texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> list = new ArrayList<>();
        // Reads the shadow's "text" field and advances the read mark, so each toast is returned
        // once.
        for (; toastsRead < shown.size(); toastsRead++) list.add(ReflectionHelpers.getField(Shadow.extract(shown.get(toastsRead)), "text"));
        return list;
    }

    /** An intent the app sent outside, with its extras; a chooser's own intent inside it. */
    public static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getDataString() != null) out.append(" ").append(intent.getDataString());
        if (intent.getType() != null) out.append(" ").append(intent.getType());
        Bundle extras = intent.getExtras();
        // No extras gives just the action, data and type.
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            out.append("\n    ").append(key).append(": ").append(value instanceof Intent ? describe((Intent) value)
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return out.toString();
    }

    private boolean press(View v) {
        // A row without its own click listener gets the list's item click at its position;
        // otherwise the nearest ancestor with a listener gets the click, and failing both, the
        // view itself.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView && !p.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                return list.performItemClick(p, position, list.getItemIdAtPosition(position));
            }
            if (p.hasOnClickListeners()) return p.performClick();
        }
        return v.performClick();
    }

    private View scrollTo(View root, String target) {
        for (View v : all(root)) {
            // Only shown lists are searched; each row is built fresh, so rows outside the visible
            // range are found.
            if (!(v instanceof ListView) || !v.isShown()) continue;
            ListView list = (ListView) v;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                // A fresh row is not attached, so isShown is false; here the view's own visibility
                // decides.
                if (find(row, target, false) != null) {
                    list.setSelection(i);
                    // Measured and laid out at the list's current size so the selected row is
                    // attached before the list is searched again.
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    return find(list, target);
                }
            }
        }
        return null;
    }

    /** Waits until the screen shows text. */
    public void waitShows(String text) {
        // At most 80 waits of pump(250); each runs 6 steps, 300 ms, so about 24 s of looper time.
        for (int i = 0; i < 80 && !screen().contains(text); i++) pump(250);
        // The error carries the screen text to show what was there.
        if (!screen().contains(text)) throw new AssertionError(screen());
    }

    /** Opens the popup menu of the row showing text by the row's button with this id; no time passes. */
    public PopupMenu rowMenu(String text, int buttonId) {
        View row = find(shown().getWindow().getDecorView(), text);
        while (row.findViewById(buttonId) == null) row = (View) row.getParent();
        row.findViewById(buttonId).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Clicks the popup's item with this title; no time passes, so what it starts stays unread. */
    public static void pick(PopupMenu popup, String title) {
        // Titles match exactly and case-sensitively; every matching item is clicked and the popup
        // stays open.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
    }

    private MenuItem findItem(Menu menu, String target) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items never match; titles match ignoring case.
            if (item.isVisible() && (target.equalsIgnoreCase(String.valueOf(item.getTitle())) || matchesId(item.getItemId(), target)))
                return item;
        }
        return null;
    }

    private boolean matchesId(int id, String target) {
        // Ids below 0x01000000 are no resource's (View.generateViewId makes them): asking for their names only logs.
        if (!target.startsWith("@") || id < 0x01000000) return false;
        try {
            // A name lookup that fails counts as no match.
            return app.getResources().getResourceEntryName(id).equals(target.substring(1));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The first shown view with this "@id" name, or a shown text view with this text. */
    public View find(View root, String target) {
        return find(root, target, true);
    }

    private View find(View root, String target, boolean shownOnly) {
        for (View v : all(root)) {
            // shownOnly needs every ancestor shown; otherwise only the view's own visibility
            // counts.
            if (shownOnly ? !v.isShown() : v.getVisibility() != View.VISIBLE) continue;
            if (matchesId(v.getId(), target)) return v;
            // Text is trimmed and compared ignoring case; the first match in breadth-first order
            // wins.
            if (v instanceof TextView && target.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
            if (target.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) return v;
        }
        return null;
    }

    public void type(String target, String text) {
        // Remembered so that "" can later find this field when the window holds no focus.
        typed = field(target);
        typed.requestFocus();
        typed.setText(text);
        pump(100);
    }

    /** The keyboard's action key (its action, else Done) on the field with this id, or on the focused field. */
    public void enter(String target) {
        EditText field = field(target);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        // With no action set, Done is sent.
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        pump(200);
    }

    /** The field with this id or text, the open dialog's field, or ("" as target) the focused field. */
    private EditText field(String target) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean inDialog = dialog != null && dialog.isShowing();
        View v = target.isEmpty() ? shown().getCurrentFocus() : find(shown().getWindow().getDecorView(), target);
        if (inDialog) {
            View inside = target.isEmpty() ? dialog.getCurrentFocus() : find(dialog.getWindow().getDecorView(), target);
            // A match in the dialog wins; the screen's match is kept only when the dialog has
            // none.
            if (inside != null || v == null) v = inside;
            // Otherwise the last EditText of the dialog.
            if (v == null) for (View e : all(dialog.getWindow().getDecorView())) if (e instanceof EditText) v = e;
        }
        // For "" with no focused field, the field typed into last is used while it is still shown.
        if (!(v instanceof EditText) && target.isEmpty() && typed != null && typed.isShown()) v = typed;
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + target);
        return (EditText) v;
    }

    /** A finger's touch down and up at the middle of the view with this text or id, through the window. */
    public boolean tap(String target) {
        View v = find(shown().getWindow().getDecorView(), target);
        if (v == null) return false;
        float[] at = middle(v);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        pump(500);
        return true;
    }

    /** Drags the seek bar with this id from its thumb to percent of its length, as a finger does. */
    public void seek(String target, int percent) {
        SeekBar bar = (SeekBar) find(shown().getWindow().getDecorView(), target);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The track excludes padding: width 500 with 20 on each side gives 460, and progress 50 of
        // 100 puts the thumb 20 + 230 from the bar's left.
        int length = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = at[1] + bar.getHeight() / 2f;
        float from = at[0] + bar.getPaddingLeft() + length * bar.getProgress() / (float) bar.getMax();
        float to = at[0] + bar.getPaddingLeft() + length * percent / 100f;
        touch(MotionEvent.ACTION_DOWN, from, y);
        touch(MotionEvent.ACTION_MOVE, to, y);
        touch(MotionEvent.ACTION_UP, to, y);
        pump(500);
    }

    /**
     * Drags the row showing text in a drag-sort list to row "to" (as print numbers rows), where the list's drop
     * listener takes it as at the end of a drag by the handle; or drags a fast scroller's handle to "to" percent of
     * its height and says what its bubble shows.
     */
    public String drag(String target, int to) {
        View p = find(shown().getWindow().getDecorView(), target);
        // Climbs to a fast scroller or to a row that is a direct child of the drag-sort list.
        while (p != null && !(p instanceof FastScroller) && !(p.getParent() instanceof DragSortListView))
            p = p.getParent() instanceof View ? (View) p.getParent() : null;
        if (p == null) throw new IllegalArgumentException("no drag-sort row or fast scroller: " + target);
        if (p instanceof FastScroller) {
            View handle = p.findViewById(R.id.fastscroller_handle);
            float[] at = middle(handle);
            int[] top = new int[2];
            p.getLocationInWindow(top);
            float y = top[1] + p.getHeight() * to / 100f;
            touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
            touch(MotionEvent.ACTION_MOVE, at[0], y);
            // Read before the finger lifts, while the bubble shows the dragged position.
            String bubble = ((TextView) p.findViewById(R.id.fastscroller_bubble)).getText().toString();
            touch(MotionEvent.ACTION_UP, at[0], y);
            pump(200);
            return "bubble: " + bubble;
        }
        DragSortListView list = (DragSortListView) p.getParent();
        // Row numbers count header views, as screen() prints them; moveItem takes data positions,
        // so the headers are subtracted from both.
        list.moveItem(list.getPositionForView(p) - list.getHeaderViewsCount(), to - list.getHeaderViewsCount());
        pump(200);
        return "moved " + target + " to row " + to;
    }

    private static float[] middle(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and no meta keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        shown().dispatchTouchEvent(event);
        event.recycle();
        // Runs what the touch posted without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call's state as the phone reports it: TelephonyManager.CALL_STATE_RINGING, _OFFHOOK or _IDLE. */
    public void callState(int state) {
        // The incoming number is left empty.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "");
        pump(200);
    }

    /** The headset unplugged (the system's "becoming noisy" and plug broadcasts) or plugged in. */
    public void headset(boolean plugged) {
        // Becoming noisy is sent only on unplug, before the plug broadcast.
        if (!plugged) app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        pump(200);
    }

    /** A press of a media button (KeyEvent.KEYCODE_MEDIA_...): its down and up events, broadcast to the app. */
    public void mediaButton(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // setPackage limits the broadcast to this app's receivers.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        pump(200);
    }

    /** An audio focus change (AudioManager.AUDIOFOCUS_...) delivered to the app's last focus request. */
    public void audioFocus(int change) {
        // Throws if the app never asked for audio focus.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        pump(200);
    }

    /** The network going off or (Wi-Fi) on, with the system's connectivity broadcast. */
    public void network(boolean on) {
        // No active network is how offline is reported.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(200);
    }

    /**
     * Breadth-first, so find returns the shallowest match.
     */
    private static List<View> all(View root) {
        List<View> list = new ArrayList<>();
        Deque<View> todo = new ArrayDeque<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            list.add(v);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) todo.add(g.getChildAt(i));
            }
        }
        return list;
    }

    /** The screen as text: the activity, its title, then each shown text in order, list rows on lines of their own. */
    public String screen() {
        Activity activity = current();
        if (activity == null) return "[" + NO_SCREEN + "]\n";
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), out, "  ");
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            out.append("[menu]\n");
            for (int i = 0; i < popup.getMenu().size(); i++) out.append("  ").append(popup.getMenu().getItem(i).getTitle()).append("\n");
        }
        return out.toString();
    }

    private void texts(View v, StringBuilder out, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Newlines become spaces so each text stays on one line; empty texts are skipped.
            if (text.length() > 0) out.append(indent).append(text.toString().replace('\n', ' ')).append("\n");
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                for (View c : all(list.getChildAt(i)))
                    if (c instanceof TextView && c.isShown() && ((TextView) c).getText().length() > 0)
                        row.append(row.length() > 0 ? " | " : "").append(((TextView) c).getText());
                // The row number is the adapter position, counting headers from the first visible
                // row, as rowsShowTheirItems and waitShows expect.
                out.append(indent).append("row ").append(list.getFirstVisiblePosition() + i).append(": ").append(row).append("\n");
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out, indent);
        }
    }

    private void draw(Bitmap bitmap) {
        current().getWindow().getDecorView().draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is drawn over the screen in the same bitmap.
        if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
    }

    public void screenshot(File file) throws java.io.IOException {
        View root = shown().getWindow().getDecorView();
        // At least 1 by 1, since a bitmap of zero width or height cannot be created before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        draw(bitmap);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
