package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dev.biorower.app.ServiceApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android system that hosts the app under Robolectric: it creates and binds the
 * app's service, starts the activities the app asks for (delivering results back to the caller),
 * waits for the app's own threads, taps what a user would tap, and reads the screen as text or a
 * picture. It adds no behaviour to the app.
 */
public class Host {
	public final Application app;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();

	public Host(Application app) {
		this.app = app;
		ServiceApp service = Robolectric.buildService(ServiceApp.class).create().get();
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
			boolean changed = false;
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				Intent intent = next.intent;
				ComponentName component = intent.getComponent();
				if (component == null) continue; // a chooser, browser, mail app: outside the app
				try {
					Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) clearTop(cls);
					push(cls, intent, next.requestCode);
				} catch (ClassNotFoundException e) {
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
			quiet = changed ? 0 : quiet + 1;
		}
		return top();
	}

	private void push(Class<? extends Activity> cls, Intent intent, int requestCode) {
		Activity below = top();
		if (below != null) stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.add(requestCode);
	}

	private void clearTop(Class<? extends Activity> cls) {
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).get().getClass() == cls) {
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
		done.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				shadowOf(caller.get()).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			}
			caller.restart().start().resume();
		}
	}

	/** Clicks the shown view (dialog first) whose text is the given one, as a finger would. */
	public Activity tap(String text) {
		View view = find(text);
		if (view == null) throw new IllegalStateException("Nothing shown reads \"" + text + "\"\n" + screenText());
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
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
		}
		throw new IllegalStateException("\"" + text + "\" is shown but cannot be pressed");
	}

	/** Back, as the device's button. */
	public Activity back() {
		Dialog dialog = dialog();
		if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
		return settle();
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog dialog = dialog();
		if (dialog != null) roots.add(dialog.getWindow().getDecorView());
		if (top() != null) roots.add(top().getWindow().getDecorView());
		return roots;
	}

	public View find(String text) {
		for (View root : roots()) {
			View found = find(root, text);
			if (found != null) return found;
		}
		return null;
	}

	private static View find(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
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
