package com.welvonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import com.welvonix.app.network.Api;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The Android host's part, for the start command and the tests (Robolectric is the host here).
 * It installs the host stand-ins (the AndroidKeyStore provider and the cloud server, with the
 * app's HTTP client pointed at it through Api.init), launches the manifest's launcher activity,
 * and plays the system's role while the app runs: it starts the activities the app starts, hides
 * the windows of those it stops, destroys the ones it finishes, hands results back to their
 * callers and lets main-thread time pass in step with real time.
 */
public final class AppHost {
  private static boolean apiReady;

  private static final class Entry {
    final ActivityController<? extends Activity> controller;
    final Activity caller;
    final Intent intent;
    final boolean forResult;
    boolean stopped;

    Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent,
        boolean forResult) {
      this.controller = controller;
      this.caller = caller;
      this.intent = intent;
      this.forResult = forResult;
    }
  }

  /** An intent for another app (camera, browser, installer, …) that the app started. */
  public static final class External {
    public final Intent intent;
    /** The activity that started it; after a recreate, the instance that took its place. */
    public Activity caller;
    public final boolean forResult;
    final int requestCode;

    External(Intent intent, Activity caller, int requestCode) {
      this.intent = intent;
      this.caller = caller;
      this.forResult = requestCode >= 0;
      this.requestCode = requestCode;
    }
  }

  private final List<Entry> stack = new ArrayList<>();
  /** Intents for other apps that the app started, oldest first. */
  public final List<External> externalIntents = new ArrayList<>();

  /** Gives the app permissions, as the user does in the system's permission dialog. */
  public static void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /**
   * Answers an intent the app started for a result in another app; a camera given an EXTRA_OUTPUT
   * uri first writes its photo there.
   */
  public void answer(External external, int resultCode, Intent data) {
    android.net.Uri output = external.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    if (resultCode == Activity.RESULT_OK && output != null) {
      writePhoto(output);
    }
    shadowOf(external.caller).callOnActivityResult(external.requestCode, resultCode, data);
    pump();
  }

  /**
   * Recreates the top activity, as a rotation or a reclaimed process does: its state is saved,
   * it is destroyed and a new instance is made from that state. Returns the new instance.
   */
  public Activity recreate() {
    Entry entry = stack.remove(stack.size() - 1);
    Activity old = entry.controller.get();
    android.os.Bundle state = new android.os.Bundle();
    entry.controller.pause().saveInstanceState(state).stop();
    old.getWindow().getDecorView().setVisibility(View.INVISIBLE);
    entry.controller.destroy();
    stack.add(new Entry(Robolectric.buildActivity(old.getClass(), entry.intent).setup(state),
        entry.caller, entry.intent, entry.forResult));
    for (External external : externalIntents) {
      if (external.caller == old) {
        external.caller = top();
      }
    }
    pump();
    return top();
  }
  /** Toasts whose view the host put into a window, with the time each ends (-1 once gone). */
  private final java.util.Map<Toast, Long> toastEnds = new java.util.IdentityHashMap<>();

  /** Installs the host stand-ins; call once per test before the app talks to its server. */
  public static CloudServer prepare() {
    AndroidKeyStoreProvider.install();
    // Android gives every install an ANDROID_ID; Robolectric's settings start without one.
    android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
      android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID,
          String.format("%016x", new java.security.SecureRandom().nextLong()));
    }
    // Each test is a new process: FileProvider's static cache of folders would still hold the
    // data folders of the test before.
    try {
      java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((java.util.Map<?, ?>) cache.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    CloudServer server = CloudServer.start();
    if (!apiReady) {
      Api.INSTANCE.init(HostRewrite.client());
      apiReady = true;
    }
    return server;
  }

  /** Starts the activity that the manifest declares as MAIN/LAUNCHER, as the launcher does. */
  public Activity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
    if (info == null) {
      throw new IllegalStateException("no launcher activity in the manifest");
    }
    main.setComponent(new ComponentName(app.getPackageName(), info.activityInfo.name));
    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    open(main, null, false);
    return top();
  }

  /** The activity on top of the back stack, or null once the app has left. */
  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
  }

  /** Runs the app until the condition holds; false when it doesn't within timeoutMs. */
  public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    long last = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
      last = now;
      boolean changed = pump();
      if (condition.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      if (!changed) {
        sleep(15);
      }
    }
  }

  /** Runs the app until an activity of the given class is on top. */
  public <T extends Activity> T runUntilTop(Class<T> type, long timeoutMs) {
    if (!runUntil(() -> type.isInstance(top()), timeoutMs)) {
      throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + top());
    }
    return type.cast(top());
  }

  /** Lets the app run for the given real time. */
  public void run(long ms) {
    runUntil(() -> false, ms);
  }

  /** Presses the system back button on the top activity. */
  public void back() {
    Activity activity = top();
    if (activity instanceof androidx.activity.ComponentActivity) {
      ((androidx.activity.ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
    } else if (activity != null) {
      activity.onBackPressed();
    }
    pump();
  }

  /** Handles started and finished activities; true when something changed. */
  private boolean pump() {
    boolean changed = showToasts();
    // The app may start several activities at once (e.g. home, then login). The shadow hands them
    // out latest first, so they are drained and opened in the order they were started, from the
    // activity that was on top when they were started.
    Activity current = top();
    List<IntentForResult> startedList = new ArrayList<>();
    IntentForResult next;
    while (current != null && (next = shadowOf(current).getNextStartedActivityForResult()) != null) {
      startedList.add(0, next);
    }
    for (IntentForResult started : startedList) {
      changed = true;
      Intent intent = started.intent;
      if (intent.getComponent() == null
          || !intent.getComponent().getPackageName().equals(current.getPackageName())) {
        externalIntents.add(new External(intent, current, started.requestCode));
        continue;
      }
      open(intent, current, started.requestCode >= 0);
    }
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry entry = stack.get(i);
      if (entry.controller.get().isFinishing()) {
        changed = true;
        close(i);
        i = Math.min(i, stack.size());
      }
    }
    return changed;
  }

  /**
   * Puts the view of each toast the app shows into a window, as the system does, so callbacks
   * posted on that view run; the window goes when the toast is cancelled or its time is up.
   */
  private boolean showToasts() {
    boolean changed = false;
    Application app = RuntimeEnvironment.getApplication();
    WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    long now = SystemClock.uptimeMillis();
    for (Toast toast : shadowOf(app).getShownToasts()) {
      View view = toast.getView();
      if (view == null || toastEnds.containsKey(toast) || shadowOf(toast).isCancelled()) {
        continue;
      }
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
      wm.addView(view, params);
      toastEnds.put(toast, now + (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000));
      changed = true;
    }
    for (java.util.Iterator<java.util.Map.Entry<Toast, Long>> it = toastEnds.entrySet().iterator(); it.hasNext(); ) {
      java.util.Map.Entry<Toast, Long> e = it.next();
      if (e.getValue() >= 0 && (shadowOf(e.getKey()).isCancelled() || now >= e.getValue())) {
        wm.removeViewImmediate(e.getKey().getView());
        e.setValue(-1L); // shown and gone; kept so it is not shown again
        changed = true;
      }
    }
    return changed;
  }

  private void open(Intent intent, Activity caller, boolean forResult) {
    Class<? extends Activity> type;
    try {
      type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    int flags = intent.getFlags();
    // A manifest launch mode of singleTask: an existing instance gets the intent and the
    // activities above it finish, as with these two flags.
    if (launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK) {
      flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }
    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
      for (Entry entry : stack) {
        entry.controller.get().finish();
      }
    } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      int existing = -1;
      for (int i = stack.size() - 1; i >= 0 && existing < 0; i--) {
        if (type.isInstance(stack.get(i).controller.get())) {
          existing = i;
        }
      }
      if (existing >= 0) {
        for (int i = stack.size() - 1; i > existing; i--) {
          stack.get(i).controller.get().finish();
          close(i);
        }
        Entry entry = stack.get(existing);
        if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
          entry.controller.pause().newIntent(intent);
          resume(entry);
          return;
        }
        entry.controller.get().finish();
        close(existing);
      }
    } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && type.isInstance(top())) {
      Entry entry = stack.get(stack.size() - 1);
      entry.controller.pause().newIntent(intent).resume();
      return;
    }
    Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (below != null && !below.controller.get().isFinishing()) {
      below.controller.pause();
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    stack.add(new Entry(controller, caller, intent, forResult));
    if (below != null && !below.stopped && !below.controller.get().isFinishing()) {
      below.controller.stop();
      below.controller.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
      below.stopped = true;
    }
  }

  private static int launchMode(Intent intent) {
    try {
      return RuntimeEnvironment.getApplication().getPackageManager()
          .getActivityInfo(intent.getComponent(), 0).launchMode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private void close(int index) {
    Entry entry = stack.remove(index);
    Activity activity = entry.controller.get();
    // As the system does, a stopped activity's window is hidden before it is removed.
    entry.controller.pause().stop();
    activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
    entry.controller.destroy();
    if (entry.forResult && entry.caller != null && !entry.caller.isDestroyed()) {
      shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
          shadowOf(activity).getResultIntent());
    }
    if (index == stack.size() && !stack.isEmpty()) {
      resume(stack.get(stack.size() - 1));
    }
  }

  private void resume(Entry entry) {
    if (entry.controller.get().isFinishing()) {
      return;
    }
    if (entry.stopped) {
      entry.controller.restart();
      entry.controller.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
      entry.stopped = false;
    }
    entry.controller.resume().topActivityResumed(true);
  }

  /** Draws the top activity's window (and a dialog shown over it) into a PNG file. */
  public static File screenshot(Activity activity, File file) throws IOException {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
      View dialogRoot = dialog.getWindow().getDecorView();
      canvas.drawARGB(0x66, 0, 0, 0);
      canvas.save();
      canvas.translate((bitmap.getWidth() - dialogRoot.getWidth()) / 2f,
          (bitmap.getHeight() - dialogRoot.getHeight()) / 2f);
      dialogRoot.draw(canvas);
      canvas.restore();
    }
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** Writes a 640×480 JPEG to the uri the app gave the camera, as a camera app does before it answers. */
  private static void writePhoto(android.net.Uri output) {
    java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(640, 480,
        java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = photo.createGraphics();
    g.setColor(new java.awt.Color(0x2E7D32));
    g.fillRect(0, 0, 640, 480);
    g.dispose();
    try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
      javax.imageio.ImageIO.write(photo, "jpg", out);
    } catch (IOException e) {
      throw new IllegalStateException("camera could not write " + output, e);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
