package com.fc2.web.kyomoniex;

import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.fc2.web.kyomoniex.lib.ImageBitmap;
import com.fc2.web.kyomoniex.quake.DecoderFactory;
import com.fc2.web.kyomoniex.quake.EewHub;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.PollTask;
import com.fc2.web.kyomoniex.quake.ColorBridge;
import com.fc2.web.kyomoniex.quake.SourceListener;
import com.fc2.web.kyomoniex.quake.TimeSyncManager;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 27: the demo-mode switch of the settings reaches the poller, which makes up a quake. Real pixels are decoded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionMenuDemoTest {

	@Test
	public void demoModeSwitchedOnMakesThePollerReportADemoQuake() throws Exception {
		StandInServer server = OptionMenuTest.standIn();
		final List<String> notes = new ArrayList<String>();
		try {
			AppConfig.init(RuntimeEnvironment.getApplication());
			// Starting from 0 means the single click below always turns demo mode on, whatever an
			// earlier test left behind.
			AppConfig.demoMode.setValue(0);
			((ToggleButton) OptionMenuTest.widget(OptionMenuTest.open(R.id.item_playback).get(), AppConfig.demoMode)).performClick();
			// what the resident service sets up before it polls
			EewHub.setSettings(AppConfig.defaultSettings);
			DecoderFactory.setDecoder(ImageBitmap.decoder);
			ColorBridge.setDelegate(AppState.colorHelper);
			MapData.initialize();
			EewHub.setSourceListener((SourceListener) Proxy.newProxyInstance(SourceListener.class.getClassLoader(),
					new Class[] { SourceListener.class }, (proxy, method, args) -> {
						if (method.getName().equals("onSourcePair")) notes.add((String) args[1]);
						// Methods returning boolean get false and every other method gets null.
						// Returning null for any other primitive return type would make the proxy
						// throw.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}));
			final EewSource host = EewSource.getTertiary();
			host.setOffsetMillis(-2000);
			// Playback time comes from the host's own offset time, which carries the -2000 set
			// just before.
			PlaybackMode.listener = new TimeSyncManager() {
				@Override
				public long toPlaybackTime(long nowMs) {
					return host.getOffsetTime(nowMs);
				}
			};
			PollTask poll = new PollTask();
			poll.setHost(host);
			// At most three polls. The loop stops at the first note with the demo text, so no
			// extra quakes are made once one is seen.
			for (int i = 0; i < 3 && !notes.toString().contains("DEMO MODE NEW EARTHQUAKE"); i++) {
				poll.run(); // a new demo quake needs a random area other than the last one's
			}
			assertTrue(notes.toString(), notes.toString().contains("DEMO MODE NEW EARTHQUAKE"));
		} finally {
			AppConfig.demoMode.setValue(0);
			EewHub.setSourceListener(null);
			PlaybackMode.listener = null;
			OptionMenuTest.stop(server);
		}
	}
}
