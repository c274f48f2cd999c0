package com.MiraLor.Camilo_Echeverry.bestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the app under Robolectric: runs the services that the app starts
 * (an IntentService is created, handed its intents and destroyed once its queue is empty), hands a
 * bound client the real AudioCacheService, and delivers broadcasts on the main looper.
 */
class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cacheService;
	/** Broadcasts received for the actions given to listen, in order. */
	final List<Intent> received = new ArrayList<>();
	private final Map<Class<?>, Running> running = new HashMap<>();
	private int startId;

	private static class Running {
		ServiceController<?> controller;
		final AtomicInteger posted = new AtomicInteger();
		final AtomicInteger done = new AtomicInteger();
	}

	AppHost() {
		try {
			// the cache maps and the broadcast manager are static: each host starts with new ones
			for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
					LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Audioplayer_1587457692_25a19c8bf4_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1587446136_e7920a64bd_PlaylistManager.setCurrentPlaylist(null);
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
	}

	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** The last broadcast received for the action, or null. */
	Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--)
			if (action.equals(received.get(i).getAction())) return received.get(i);
		return null;
	}

	/** Hands started intents to their services, destroys drained ones, idles the main looper. */
	void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) deliver(intent);
		for (Iterator<Running> it = running.values().iterator(); it.hasNext(); ) {
			Running service = it.next();
			if (service.done.get() == service.posted.get()) {
				service.controller.destroy();
				it.remove();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void deliver(Intent intent) {
		try {
			Class<? extends android.app.Service> type =
				Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
			if (type == AudioCacheService.class) {
				// Robolectric records a bind as a start too; a bind carries no action
				if (intent.getAction() != null) cacheService.onStartCommand(intent, 0, ++startId);
				return;
			}
			Running service = running.get(type);
			if (service == null) {
				service = new Running();
				service.controller = Robolectric.buildService(type, intent).create();
				running.put(type, service);
			}
			service.controller.withIntent(intent).startCommand(0, ++startId);
			// posted after the intent on the worker's queue: when it has run, the intent has too
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			service.posted.incrementAndGet();
			new Handler((Looper) looper.get(service.controller.get())).post(service.done::incrementAndGet);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Pumps until the condition holds; fails after ten seconds. */
	void runUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Pumps until no service is started or running. */
	void settle() {
		runUntil(() -> running.isEmpty() && shadowOf(app).peekNextStartedService() == null);
	}
}
