package com.prirorel.federatedid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

/**
 * Test helper that runs the app under Robolectric as a user would: it shows each activity the app
 * starts, keeps the back stack, hands a finished activity's result to the one that asked for it and
 * resumes that one. Every action ends with {@link #idle()}.
 * <pre>
 *   AppDriver app = new AppDriver().start(SplashScreenActivity.class);
 *   app.click("Continue").type("editTextEmail", "a@b.c").back();
 *   assertEquals(LoginViaGoogleNew.class, app.current().getClass());
 *   assertTrue(app.texts().contains("Sign in"));
 * </pre>
 * Views are named by their visible text, id name, hint or content description (case ignored).
 */
public class AppDriver {
    private static final long IDLE_LIMIT_MS = 20000;

    /** One activity of the back stack and the request that started it. */
    private static class Screen {
        ActivityController<? extends Activity> c;
        Activity requester;
        Intent request;
        int requestCode;
        boolean started, resumed, stopped;
        /** Results for it, handed over when it comes back on top, as Android does. */
        final List<Runnable> results = new ArrayList<>();
    }

    private final List<Screen> mStack = new ArrayList<>();
    private final List<Intent> mOutside = new ArrayList<>();
    private final Set<Thread> mBaseline = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final Application mApp = RuntimeEnvironment.getApplication();
    private int mToastsSeen = shadowOf(mApp).getShownToasts().size();

    {
        // the user has allowed what the app asks for
        shadowOf(mApp).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Application sPhone;

    {
        // Each test is a new phone, but Play services keeps the signed-in account in static fields:
        // the first driver of a later test signs out what an earlier test left there.
        if (sPhone != null && sPhone != mApp) {
            GoogleSignIn.getClient(mApp, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
            LoginViaGoogleNew.initialized = false; // a new process: the login sets the library up again
        }
        sPhone = mApp;
    }

    public AppDriver start(Class<? extends Activity> cls) {
        return start(new Intent(mApp, cls));
    }

    /** Launches an activity; an implicit intent (e.g. MAIN/LAUNCHER) is resolved by the manifest. */
    public AppDriver start(Intent intent) {
        if (!open(intent, null, -1)) throw new AssertionError("no activity answers " + intent);
        return idle();
    }

    /** The activity on top, or null once the app has closed. */
    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).c.get();
    }

    /** Clicks the view named by text, id name or content description (a list row: its item click). */
    public AppDriver click(String what) {
        think();
        for (View p = find(what, v -> true); p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.hasOnClickListeners()) {
                p.performClick();
                slideDrawers();
                return idle();
            }
            if (p.getParent() instanceof AdapterView && !(p.getParent() instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return idle();
            }
        }
        throw new AssertionError("nothing clickable at '" + what + "' in " + texts());
    }

    /** Types into the EditText named by id name or hint (its text is replaced). */
    public AppDriver type(String what, String text) {
        think();
        EditText e = (EditText) find(what, v -> v instanceof EditText);
        e.requestFocus();
        e.setText(text);
        return idle();
    }

    /** Picks the item shown as {@code item} in the list or spinner named {@code what}. */
    public AppDriver pick(String what, String item) {
        think();
        AdapterView<?> list = (AdapterView<?>) find(what, v -> v instanceof AdapterView);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (!item.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i))) && !texts(row).stream().anyMatch(item::equalsIgnoreCase)) continue;
            if (list instanceof AbsSpinner) list.setSelection(i);
            else list.performItemClick(row, i, list.getItemIdAtPosition(i));
            return idle();
        }
        throw new AssertionError("no item '" + item + "' in " + what);
    }

    /** Swipes a finger right to left across the middle of the top window (a pager turns to its next page). */
    public AppDriver swipe() {
        think();
        List<View> w = windows();
        View top = w.get(w.size() - 1);
        float y = top.getHeight() / 2f, from = top.getWidth() * 0.9f, to = top.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            top.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, from + (to - from) * i / 10, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // a second of display frames: the page settles as it is drawn
        Canvas frame = new Canvas(Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            top.draw(frame);
        }
        return idle();
    }

    /** Display frames while a drawer slides in or out (it moves only as it is drawn). */
    private void slideDrawers() {
        List<View> w = windows(), all = new ArrayList<>();
        if (w.isEmpty()) return;
        collect(w.get(0), all);
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, w.get(0).getWidth()), Math.max(1, w.get(0).getHeight()), Bitmap.Config.ARGB_8888));
        for (View v : all) {
            if (!(v instanceof DrawerLayout)) continue;
            for (int i = 0; i < 60 && (sliding(v, "mLeftDragger") || sliding(v, "mRightDragger")); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                w.get(0).draw(frame);
            }
        }
    }

    private static boolean sliding(View drawer, String dragger) {
        return ((ViewDragHelper) ReflectionHelpers.getField(drawer, dragger)).getViewDragState() != ViewDragHelper.STATE_IDLE;
    }

    /** Presses back: closes the dialog or popup on top, else goes back from the current activity. */
    public AppDriver back() {
        think();
        List<View> w = windows();
        if (w.isEmpty()) throw new AssertionError("the app is closed");
        View top = w.get(w.size() - 1);
        boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                & top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        if (!handled && w.size() == 1) current().onBackPressed();
        return idle();
    }

    /** Closes every screen at once, as when the system ends the app: none below the top is resumed. */
    public AppDriver close() {
        for (Screen s : mStack) s.c.get().finish();
        return idle();
    }

    /** Visible texts of the current activity, then of each dialog or popup over it, in screen order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) out.addAll(texts(w));
        return out;
    }

    /** The intents the app started that nothing here answers (other apps, e.g. a share), oldest first. */
    public List<Intent> outside() {
        return mOutside;
    }

    /** Texts of the toasts shown since the last call. */
    public List<String> toasts() {
        List<String> out = new ArrayList<>();
        List<Toast> shown = shadowOf(mApp).getShownToasts();
        for (Toast t : shown.subList(Math.min(mToastsSeen, shown.size()), shown.size())) {
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            if (text != null) out.add(text);
            else if (t.getView() != null) out.addAll(texts(t.getView()));
        }
        mToastsSeen = shown.size();
        return out;
    }

    /** Saves the current activity's window, with its dialogs and popups, as PNG; false (saying why) if it can't draw. */
    public boolean png(File file) {
        try {
            if (!ShadowView.useRealGraphics()) throw new IllegalStateException("graphics mode is not NATIVE");
            List<View> w = windows();
            View root = w.get(0);
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            for (View v : w) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                if (v != root && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                Rect at = new Rect();
                Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, at);
                c.save();
                c.translate(at.left, at.top);
                v.draw(c);
                c.restore();
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return true;
        } catch (Throwable e) {
            System.out.println("AppDriver: no PNG (" + e + ")");
            return false;
        }
    }

    /** Lets the main looper and the app's threads work until nothing changes (at most 20 s). */
    public AppDriver idle() {
        return idle(0);
    }

    /** As {@link #idle()}, and lets at least {@code ms} pass. */
    public AppDriver idle(long ms) {
        long start = System.currentTimeMillis(), last = start;
        String before = null;
        for (int calm = 0; calm < 3 || last - start < ms; ) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            while (follow()) shadowOf(Looper.getMainLooper()).idle();
            // the screen draws a frame: what moves on as it draws (a drawer sliding open) goes on
            for (View w : windows()) w.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            String state = current() + "|" + windows().size() + "|" + texts();
            calm = state.equals(before) && busyThreads().isEmpty() ? calm + 1 : 0;
            before = state;
            if (now - start > Math.max(ms, IDLE_LIMIT_MS)) {
                System.out.println("AppDriver: still busy after " + IDLE_LIMIT_MS + " ms: " + busyThreads());
                break;
            }
            LockSupport.parkNanos(50_000_000);
        }
        return this;
    }

    /** A user's second before each action: app time goes on (and click debouncers let the tap through). */
    private void think() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (follow()) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity an intent names; false if none here answers it. */
    private boolean open(Intent intent, Activity requester, int requestCode) {
        // a chooser offers the app that answers its target; here the user takes that one
        Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        Class<? extends Activity> cls = resolve(target);
        if (cls == null) return false;
        Screen below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && below.resumed) {
            below.c.pause();
            below.resumed = false;
        }
        Screen s = new Screen();
        s.c = Robolectric.buildActivity(cls, new Intent(target)); // the activity may change its own copy
        s.requester = requester;
        s.request = intent;
        s.requestCode = requestCode;
        mStack.add(s);
        s.c.create();
        if (!s.c.get().isFinishing()) {
            s.c.start().postCreate(null).resume().visible().windowFocusChanged(true); // the front window has the focus
            s.started = s.resumed = true;
        }
        if (below != null && below.started && !below.stopped && !s.c.get().getWindow().isFloating()) {
            below.c.stop();
            below.stopped = true;
        }
        return true;
    }

    /** Shows activities the app started and closes those it finished; true if anything changed. */
    private boolean follow() {
        boolean changed = false;
        IntentForResult f;
        while ((f = shadowOf(mApp).getNextStartedActivityForResult()) != null) {
            Activity requester = current();
            Intent intent = chosen(f.intent);
            if (open(intent, requester, f.requestCode)) {
                mStack.get(mStack.size() - 1).request = f.intent; // the result answers what was started
            } else {
                // No activity here answers it (another app): the user comes back with nothing.
                System.out.println("AppDriver: nothing here answers " + intent);
                mOutside.add(intent);
                if (requester != null && f.requestCode >= 0) shadowOf(requester).receiveResult(f.intent, Activity.RESULT_CANCELED, null);
            }
            changed = true;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen s = mStack.get(i);
            Activity a = s.c.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            mStack.remove(i);
            changed = true;
            if (s.resumed) s.c.pause();
            if (s.requestCode >= 0) {
                int code = shadowOf(a).getResultCode();
                Intent data = shadowOf(a).getResultIntent();
                mStack.stream().filter(o -> o.c.get() == s.requester).forEach(o -> o.results.add(() -> shadowOf(s.requester).receiveResult(s.request, code, data)));
            }
            if (s.started && !s.stopped) s.c.stop();
            if (!a.isDestroyed()) s.c.destroy();
        }
        Screen top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (top != null && !top.resumed && !top.c.get().isFinishing()) {
            if (top.stopped) top.c.restart();
            top.results.forEach(Runnable::run);
            top.results.clear();
            top.c.resume();
            top.resumed = true;
            top.stopped = false;
            changed = true;
        }
        return changed;
    }

    /** As the system chooser: with a single activity answering its target, that one opens at once. */
    private Intent chosen(Intent intent) {
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_CHOOSER.equals(intent.getAction()) || target == null) return intent;
        return mApp.getPackageManager().queryIntentActivities(target, 0).size() == 1 ? target : intent;
    }

    private Class<? extends Activity> resolve(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) {
            ResolveInfo r = mApp.getPackageManager().resolveActivity(intent, 0);
            if (r == null || r.activityInfo == null || !mApp.getPackageName().equals(r.activityInfo.packageName)) return null;
            name = r.activityInfo.name;
        }
        try {
            return Class.forName(name, true, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The current activity's window, then the dialogs and popups shown over it, top last. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity a = current();
        if (a == null || a.getWindow() == null) return out;
        out.add(a.getWindow().getDecorView());
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : roots) {
            if (v != out.get(0) && v.isShown() && owner(v.getContext()) == a) out.add(v);
        }
        return out;
    }

    private static Activity owner(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The first view, searching from the top window down, named {@code what} and passing test. */
    private View find(String what, Predicate<View> test) {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            collect(w.get(i), found);
            View hit = null;
            for (View v : found) {
                if (!test.test(v) || !named(v, what)) continue;
                if (v.getGlobalVisibleRect(new Rect())) return v;
                if (hit == null) hit = v;
            }
            if (hit != null) return hit;
        }
        throw new AssertionError("no view '" + what + "' in " + (current() == null ? "(app closed)" : current().getClass().getSimpleName() + " " + texts()));
    }

    private static boolean named(View v, String what) {
        if (v instanceof TextView && (what.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                || (((TextView) v).getHint() != null && what.equalsIgnoreCase(((TextView) v).getHint().toString().trim())))) return true;
        if (v.getContentDescription() != null && what.equalsIgnoreCase(v.getContentDescription().toString())) return true;
        try {
            return v.getId() != View.NO_ID && what.equals(v.getResources().getResourceEntryName(v.getId()));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Texts of the views under root that are on screen, top to bottom, left to right. */
    private static List<String> texts(View root) {
        List<View> all = new ArrayList<>(), shown = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (v instanceof TextView && !label((TextView) v).isEmpty() && (!root.isAttachedToWindow() || v.getGlobalVisibleRect(new Rect()))) shown.add(v);
        }
        shown.sort(Comparator.comparingInt((View v) -> onScreen(v)[1]).thenComparingInt(v -> onScreen(v)[0]));
        List<String> out = new ArrayList<>();
        for (View v : shown) out.add(label((TextView) v));
        return out;
    }

    /** A text view's text, or an empty field's hint in brackets. */
    private static String label(TextView t) {
        String s = t.getText().length() > 0 ? t.getText().toString() : t instanceof EditText && t.getHint() != null ? "[" + t.getHint() + "]" : "";
        return s.trim();
    }

    private static int[] onScreen(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return xy;
    }

    /** Threads started since this driver that run or sleep in code of the app or its libraries. */
    private List<String> busyThreads() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] st = e.getValue();
            boolean sleeping = st.length > 0 && st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep");
            boolean running = t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED || sleeping;
            if (mBaseline.contains(t) || t == Thread.currentThread() || !running) continue;
            for (StackTraceElement f : st) {
                if (!f.getClassName().matches("(java|javax|jdk|sun|android|com\\.android|dalvik|libcore|org\\.robolectric)\\..*")) {
                    out.add(t.getName());
                    break;
                }
            }
        }
        return out;
    }
}
