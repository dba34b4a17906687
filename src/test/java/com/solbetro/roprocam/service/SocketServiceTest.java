/*
 * Runs SocketService against an nvt camera and records every SOCKER_RCV broadcast it sends. One
 * test feeds status notifications through the camera's socket and checks that each is rebroadcast
 * verbatim, and that statuses 6 and 3 drop and reopen the connection. The other stops the camera
 * and checks the heartbeat failure path. It then binds a bare server on the same address and sees
 * the second failing connection closed.
 */
package com.solbetro.roprocam.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

public class SocketServiceTest extends AppTestBase {
	private final List<Intent> got = new CopyOnWriteArrayList<Intent>();

	@Before
	public void listen() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(SocketService.SOCKER_RCV));
	}

	@Test
	public void notificationsAreBroadcastAndStatus3Or6Reconnects() throws Exception {
		startCamera("nvt");
		Robolectric.setupService(SocketService.class);
		// The test waits until notify("") returns 1, the value the later checks take as the
		// service being connected, with 0 meaning no connection.
		assertTrue(waitFor(() -> camera.notify("") == 1, 20));
		String[] status = {"1", "6", "3"};
		for (int i = 0; i < status.length; i++) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Function><Cmd>3020</Cmd><Status>" + status[i]
					+ "</Status></Function>";
			assertEquals(1, camera.notify(xml));
			// The index is copied to an effectively final local so the lambda can read it.
			int n = i + 1;
			assertTrue(waitFor(() -> got.size() == n, 20));
			assertEquals("RcvStr", got.get(i).getStringExtra("action"));
			assertEquals(xml, got.get(i).getStringExtra("content"));
			// Status 1 is only rebroadcast, while 6 and 3 also make the service drop its
			// connection (seen as 0) and connect again.
			if (i > 0) {
				assertTrue(waitFor(() -> camera.notify("") == 0, 20));
				assertTrue(waitFor(() -> camera.notify("") == 1, 20));
			}
		}
	}

	@Test
	public void failingHeartbeatsSendOneDisconnect() throws Exception {
		startCamera("nvt");
		Utils.g_deviceType = Utils.LuDeviceType_nvt;
		Robolectric.setupService(SocketService.class);
		assertTrue(waitFor(() -> SocketService.isConnected && camera.notify("") == 1, 20));
		camera.stop();
		camera = null;
		long t = System.currentTimeMillis();
		assertTrue(waitFor(() -> got.size() > 0, 90));
		assertTrue(System.currentTimeMillis() - t > 20000); // 24 failed heartbeats, one a second
		assertEquals("HeartBeat", got.get(0).getStringExtra("action"));
		assertEquals("disconnect", got.get(0).getStringExtra("content"));
		assertFalse(SocketService.isConnected);
		// After 2.5 more seconds there is still one broadcast, so the disconnect is sent once, not
		// once per later failed heartbeat.
		idle(2500);
		assertEquals(1, got.size());

		// the socket comes back but heartbeats still fail: that socket is closed and the disconnect sent again
		String[] at = System.getProperty("camera.nvt.socket").split(":");
		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(at[0], Integer.parseInt(at[1])));
			Socket s = server.accept();
			// This server never answers heartbeats, so a second disconnect broadcast follows.
			assertTrue(waitFor(() -> got.size() == 2, 40));
			// With a read timeout, a socket the service left open would end in an exception
			// instead of hanging the test. -1 means the service closed it.
			s.setSoTimeout(5000);
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
