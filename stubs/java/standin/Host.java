/*
 * launch(), tap() and back() all end in settle(), which turns started intents and finishing
 * activities into push() and pop() calls. Those two calls keep stack and requestCodes as parallel
 * lists. They hold the app's AsyncTasks through the executor override installed in the
 * constructor.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.views.util.UrlMovementMethod;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android system that hosts the app under Robolectric: it creates and binds the
 * app's service, starts the activities the app asks for (delivering results back to the caller),
 * waits for the app's own threads, taps what a user would tap, and reads the screen as text or a
 * picture. The phone's pickers (gallery, documents) answer with the file given to pick(); what the
 * app hands to other apps (mail, share, browser) is kept in handedOut. It adds no behaviour to the
 * app.
 */
public class Host {
	public final Application app;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private ShadowActivity.PermissionsRequest answered;
	private final List<Runnable> heldTasks = new ArrayList<>();
	private boolean heldUntilStepEnds;
	private final MediaStoreStandIn media;
	private Uri picked;
	/** The intents the app handed to other apps (a chooser, a mail or browser app), oldest first. */
	public final List<Intent> handedOut = new ArrayList<>();

	public Host(Application app) {
		this.app = app;
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			synchronized (heldTasks) {
				if (heldUntilStepEnds) {
					heldTasks.add(task);
					return;
				}
			}
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		// As on a phone: the public folders (Documents, ...) lie inside the shared storage, and a new
		// app process starts with FileProvider's static cache of roots empty.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
		try {
			java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The app's debug datagrams (ParseUtils.sendBroadcastMessage) go to this machine.
		app.getSharedPreferences("app_settings", 0).edit().putString("debug_host", "127.0.0.1").commit();
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ServiceApp service = Robolectric.buildService(ServiceApp.class).create().get();
		// The phone's own home screen app, which answers the HOME intent.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher";
		home.activityInfo.name = "com.android.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ServiceApp.class), service.onBind(new Intent(app, ServiceApp.class)));
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts an activity as the launcher would, then follows what it starts until one stays. */
	public Activity launch(Class<? extends Activity> cls, Intent intent) {
		push(cls, intent == null ? new Intent(app, cls) : intent.setClass(app, cls), -1);
		return settle();
	}

	/** Runs the main looper and the app's threads until no activity is started or finished. */
	public Activity settle() {
		for (int quiet = 0; quiet < 8; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			sleep(25);
			boolean changed = answerPermissions();
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				Intent intent = next.intent;
				ComponentName component = intent.getComponent();
				ResolveInfo own = component == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
				if (own != null && app.getPackageName().equals(own.activityInfo.packageName)) // the app's own intent filter
					component = new ComponentName(app, own.activityInfo.name);
				if (component == null) { // a chooser, browser, mail app: outside the app
					changed |= answerOutside(intent);
					continue;
				}
				try {
					Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) clearTop(cls);
					push(cls, intent, next.requestCode);
				} catch (ClassNotFoundException e) {
					// An explicit intent for a class that cannot be loaded is dropped and never
					// recorded in handedOut.
					continue; // another package's activity
				}
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					pop(i);
					changed = true;
				}
			}
			quiet = changed || asyncTaskRunning() ? 0 : quiet + 1;
		}
		return top();
	}

	/** Settles until the condition holds (e.g. a server reply shown); false if it does not within 30 s. */
	public boolean waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.nanoTime() + 30_000_000_000L;
		for (settle(); !condition.getAsBoolean(); settle()) {
			if (System.nanoTime() > end) return false;
		}
		return true;
	}

	/**
	 * Puts a copy of the file in the phone's shared storage, known to its media store; the phone's
	 * gallery and document pickers then answer with it.
	 */
	public void pick(File file) throws IOException {
		File copy = new File(Environment.getExternalStorageDirectory(), file.getName());
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		picked = media.add(copy);
	}

	/**
	 * An intent for outside the app: the system's Bluetooth-enable dialog (the user allows it), a
	 * picker (the user picks the file given to pick()), or another app (kept in handedOut).
	 */
	private boolean answerOutside(Intent intent) {
		if (top() == null) return false;
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			// The request always ends with Bluetooth on and RESULT_OK. On a phone the user may
			// refuse, and the activity then gets RESULT_CANCELED.
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
			return true;
		}
		if (picked != null && (Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()))) {
			// The picked file is returned whatever MIME type the intent asks for, and the picker
			// is never cancelled. A real picker offers only matching files and can return
			// RESULT_CANCELED.
			shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picked));
			return true;
		}
		// Intents recorded here never produce a result. On Android, an activity started for result
		// always reports back to its caller when it finishes, if only with RESULT_CANCELED.
		if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) handedOut.add(intent); // else answerPermissions
		return false;
	}

	/** An AsyncTask of the app is still at work (e.g. a list load the screen waits for). */
	private static boolean asyncTaskRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE) return true;
		return false;
	}

	/** Grants the top activity's latest permission request once, as the user would. */
	private boolean answerPermissions() {
		Activity top = top();
		ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
		if (request == null || request == answered) return false;
		answered = request;
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission is granted at once. On Android the user may deny some, or the
		// system may answer without asking.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		// the system's answer path, which also lets the activity ask again
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
		return true;
	}

	private void push(Class<? extends Activity> cls, Intent intent, int requestCode) {
		Activity below = top();
		holdTasks(true);
		// The covered activity is paused and stopped before the new one is set up. Android pauses
		// it, creates and resumes the new activity, and only then stops the old one.
		if (below != null) stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.add(requestCode);
		holdTasks(false);
	}

	/**
	 * A phone runs an activity's lifecycle step (create to first layout, result to resume) in one go
	 * on the main thread, before background work it starts can end. The app's AsyncTasks started
	 * during a step therefore start when the step is over, so their events find the screen ready.
	 */
	private void holdTasks(boolean hold) {
		List<Runnable> tasks;
		synchronized (heldTasks) {
			heldUntilStepEnds = hold;
			if (hold) return;
			tasks = new ArrayList<>(heldTasks);
			heldTasks.clear();
		}
		for (Runnable task : tasks) AsyncTask.SERIAL_EXECUTOR.execute(task);
	}

	private void clearTop(Class<? extends Activity> cls) {
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).get().getClass() == cls) {
				// The matched activity is always finished too and started again, even with
				// FLAG_ACTIVITY_SINGLE_TOP or a singleTop launch mode. In those cases Android
				// keeps that instance and calls onNewIntent.
				for (int j = stack.size() - 1; j >= i; j--) stack.get(j).get().finish();
				return;
			}
		}
	}

	private void pop(int index) {
		ActivityController<? extends Activity> done = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		boolean wasTop = index == stack.size();
		ShadowActivity shadow = shadowOf(done.get());
		// The finished activity is destroyed before its caller restarts. Android restarts and
		// resumes the caller first, and only then stops and destroys the finished activity.
		done.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
			holdTasks(true);
			// As on a phone: restart and start, then the result, then resume unless the result
			// finished the caller.
			caller.restart().start();
			if (requestCode >= 0) {
				shadowOf(caller.get()).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			}
			if (!caller.get().isFinishing()) caller.resume();
			holdTasks(false);
		}
	}

	/** Clicks the shown view (dialog first) found by find(text), an entry of a shown popup menu, or a link, as a finger would. */
	public Activity tap(String text) {
		View view = find(text);
		if (view == null) return tapMenu(text) ? top() : tapLink(text);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AbsListView) {
				// A finger on a list row: the list, and a touch listener the app set on it, see the touch.
				View list = (View) v.getParent();
				int[] at = new int[2], origin = new int[2];
				view.getLocationInWindow(at);
				list.getLocationInWindow(origin);
				touch(list, at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f);
				return settle();
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return settle();
			}
			if (v.isClickable() && v.isEnabled()) {
				v.performClick();
				return settle();
			}
			if (v.isClickable()) throw new IllegalStateException("\"" + text + "\" is shown but cannot be pressed");
		}
		// Nothing clickable around it: a finger on the window at its centre (views that read touches).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		return settle();
	}

	/** Picks the entry with the title in the popup menu shown last (it closes); false if none is shown with it. */
	public boolean tapMenu(String title) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup == null || !shadowOf(popup).isShowing()) return false;
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getTitle().toString().equals(title)) {
				popup.dismiss();
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				settle();
				return true;
			}
		}
		return false;
	}

	/** Touches the link whose text is the given one inside a shown text. */
	private Activity tapLink(String text) {
		for (View root : roots()) {
			TextView view = (TextView) first(root, v -> hasLink(v, text));
			if (view == null) continue;
			int offset = view.getText().toString().indexOf(text) + text.length() / 2;
			Layout layout = view.getLayout();
			int line = layout.getLineForOffset(offset);
			float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
			float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
			Spanned spanned = (Spanned) view.getText();
			ClickableSpan span = spanned.getSpans(offset, offset, ClickableSpan.class)[0];
			int hit = layout.getOffsetForHorizontal(line, x - view.getTotalPaddingLeft());
			if (hit >= spanned.getSpanStart(span) && hit <= spanned.getSpanEnd(span)) touch(view, x, y);
			// Robolectric's legacy text measuring maps every x to the line start: the link is pressed
			// as the text's movement method presses the link under a finger.
			else if (view.getMovementMethod() instanceof UrlMovementMethod && span instanceof URLSpan)
				((UrlMovementMethod) view.getMovementMethod()).openUrl(((URLSpan) span).getURL());
			else span.onClick(view);
			return settle();
		}
		throw new IllegalStateException("Nothing shown reads \"" + text + "\"\n" + screenText());
	}

	/** A finger down and up at x, y on the view. */
	public static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static boolean hasLink(View view, String text) {
		if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) return false;
		Spanned spanned = (Spanned) ((TextView) view).getText();
		int at = spanned.toString().indexOf(text);
		return at >= 0 && spanned.getSpans(at, at + text.length(), ClickableSpan.class).length > 0;
	}

	/** Back, as the device's button. */
	public Activity back() {
		Dialog dialog = dialog();
		if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
		return settle();
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) return dialog;
		// One the top screen left open under a later one that has closed (e.g. a linked page read).
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && top() != null && shown.get(i).getOwnerActivity() == top()) return shown.get(i);
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog dialog = dialog();
		if (dialog != null) roots.add(dialog.getWindow().getDecorView());
		if (top() != null) roots.add(top().getWindow().getDecorView());
		return roots;
	}

	/** The shown view with this text or content description, or with the id "#name" (e.g. an icon button). */
	public View find(String text) {
		int id = text.startsWith("#") ? app.getResources().getIdentifier(text.substring(1), "id", app.getPackageName()) : 0;
		if (id != 0) return find(id);
		for (View root : roots()) {
			View found = first(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())
					|| text.contentEquals(String.valueOf(v.getContentDescription())));
			if (found != null) return found;
		}
		return null;
	}

	/** The first shown view with the id, dialog first (a list's hidden header row is passed over). */
	public View find(int id) {
		for (View root : roots()) {
			View found = first(root, v -> v.getId() == id);
			if (found != null) return found;
		}
		return null;
	}

	/** The first shown view, depth first, that matches. */
	private static View first(View view, java.util.function.Predicate<View> match) {
		if (!view.isShown()) return null;
		if (match.test(view)) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = first(group.getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts shown, dialog first, one a line; a text that cannot be pressed is marked. */
	public String screenText() {
		StringBuilder out = new StringBuilder();
		if (top() != null) out.append("[").append(top().getClass().getSimpleName()).append("]\n");
		for (View root : roots()) collect(root, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText());
			if (!enabled(view)) out.append("  (disabled)");
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}

	private static boolean enabled(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (!v.isEnabled()) return false;
		}
		return true;
	}

	/** Draws the screen, and a shown dialog over it, into a PNG file. */
	public void picture(String path) throws Exception {
		View screen = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
