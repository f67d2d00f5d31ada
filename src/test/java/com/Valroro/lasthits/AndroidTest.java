package com.Valroro.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs the IntentServices that the code starts, delivers
 * local broadcasts, serves HTTP on 127.0.0.1, and resets the process-wide state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidTest {
	final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void resetProcess() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		for (Object[] staticField : new Object[][] {
				{ LocalBroadcastManager.class, "mInstance" },
				{ AudioCacheService.class, "cacheMaps" },
				{ Audio539995_PlaylistManager.class, "currentPlaylist" } }) {
			Field field = ((Class<?>) staticField[0]).getDeclaredField((String) staticField[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads and the main looper run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Collects the local broadcasts of the given actions, in order. */
	List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Handles the intent on a new instance of its IntentService, then delivers the answers. */
	static void handle(Intent intent) throws Exception {
		Class<? extends Service> serviceClass =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		idle();
	}

	/**
	 * Runs the IntentServices started so far, and those that they start in turn, and returns the
	 * intents for other services.
	 */
	List<Intent> runStartedServices() throws Exception {
		List<Intent> others = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
				handle(intent);
			} else {
				others.add(intent);
			}
		}
		return others;
	}

	/** Serves each path's status, content type and body, e.g. {"/a.mp3", 200, "audio/mpeg", "..."}. */
	String serve(Object[]... routes) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (Object[] route : routes) {
			server.createContext((String) route[0], exchange -> {
				byte[] body = ((String) route[3]).getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", (String) route[2]);
				exchange.sendResponseHeaders((Integer) route[1], body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
