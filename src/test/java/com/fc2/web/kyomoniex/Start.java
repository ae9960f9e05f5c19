/*
 * Runs the whole app headless for a set time and saves a screenshot. main passes its arguments to
 * a JUnit run of launch as system properties. launch starts the local servers, registers binders
 * for the services the app binds, and starts the main activity the way the launcher would. While
 * the time runs, it keeps handing newly started services their onStartCommand and advancing the
 * main looper. Then it draws the window and any open dialog to a PNG and prints the status text.
 * One Service instance per class is kept in a map, so a bound service and a started one are the
 * same object.
 */
package com.fc2.web.kyomoniex;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.android.vending.billing.UnpaidBillingService;
import com.fc2.web.kyomoniex.servers.StandInServer;
import com.fc2.web.kyomoniex.servers.TwitterServer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The start: launches the app in Robolectric, its host, the way Android's launcher does, with the stand-in
 * servers of stubs/servers, runs it for the seconds asked, then writes a PNG of the window and prints the
 * status line. Arguments: seconds, PNG path, scenario file. Robolectric runs no service by itself, so this
 * class does the system's part: it builds each service that the app starts or binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-mdpi")
public class Start {
	/** The test runs in Robolectric's own class loader: the arguments reach it as system properties. */
	public static void main(String[] args) {
		String[] names = { "start.seconds", "start.png", "start.scenario" };
		// Arguments beyond the third are ignored; missing ones fall back to the defaults in
		// launch.
		for (int i = 0; i < args.length && i < names.length; ++i) {
			System.setProperty(names[i], args[i]);
		}
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exits with 0 only when the test passed, so a calling script can check the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Services the system has built, by class name. */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Increases with each onStartCommand call, giving every start its own id counting up from 1.
	 */
	private int startId;

	@Test
	public void launch() throws Exception {
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "20"));
		String png = System.getProperty("start.png", "screen.png");
		String scenario = System.getProperty("start.scenario", "stubs/servers/example-scenario.txt");
		// Only the side effect of starting the shared server is wanted; the returned object is
		// dropped.
		TwitterServer.shared();
		new StandInServer(new File(scenario)).start().useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		bindable(app, KmexService.class);
		bindable(app, EarthquakeHistoryService.class);
		bindable(app, StatisticalAnalysisService.class);
		// The billing bind intent is answered by an UnpaidBillingService registered under the
		// store's component name, so the app's billing connection gets a binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), new UnpaidBillingService());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, KyoshinMonitorEx.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		KyoshinMonitorEx monitor = Robolectric.buildActivity(KyoshinMonitorEx.class, launch).setup().get();

		// The long literal keeps seconds * 1000 from overflowing an int on long runs; for example,
		// 20 seconds gives an end 20000 ms away.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Each round gives queued services their start, runs up to 100 ms of main-looper time,
		// then sleeps 100 ms of real time so background threads can make progress.
		while (System.currentTimeMillis() < end) {
			runStartedServices(app);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// One last pass, so that starts and messages from the final round are handled before
		// drawing.
		runStartedServices(app);
		ShadowLooper.idleMainLooper();

		writePng(monitor, new File(png));
		System.out.println("status: " + monitor.statusView.getText());
		System.out.println("screen: " + new File(png).getAbsolutePath());
	}

	/** Registers the binder of a service the app binds, built once as the system would. */
	private void bindable(Application app, Class<? extends Service> type) {
		Intent intent = new Intent(app, type);
		// Built through service(), so a later start of the same class reuses this instance along
		// with the binder registered here.
		Service service = service(type, intent);
		ShadowApplication shadow = shadowOf(app);
		// The binder is registered for this exact intent, so only a bind with an equal intent
		// receives it.
		shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	private Service service(Class<? extends Service> type, Intent intent) {
		// Keyed by class name, because runStartedServices only has the name from the intent's
		// component.
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type.getName(), service);
		}
		return service;
	}

	/** Runs onStartCommand for every service the app has started since the last call. */
	@SuppressWarnings("unchecked")
	private void runStartedServices(Application app) throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// An intent without a component cannot be mapped to a class, so it is skipped.
			if (intent.getComponent() == null) continue;
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Flags are 0. The instance is built on first use if the app started this service
			// without binding it.
			service(type, intent).onStartCommand(intent, 0, ++startId);
		}
	}

	private static void writePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap matches the root view's laid-out size, which the qualifiers above fix.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// A dialog has a window of its own: draw it over the activity, where the system centres it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View view = dialog.getWindow().getDecorView();
			// Offset by half the size difference on each axis. For example, a 400x760 window with
			// a 300x200 dialog places the dialog at (50, 280).
			canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			// The quality argument has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
