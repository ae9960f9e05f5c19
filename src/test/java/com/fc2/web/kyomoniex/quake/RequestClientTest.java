package com.fc2.web.kyomoniex.quake;

import static org.junit.Assert.*;

import com.fc2.web.kyomoniex.codec.JsonParser;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestClientTest {
	private StandInServer server;

	@Before
	public void startRegistry() throws Exception {
		File scenario = File.createTempFile("scenario", ".txt");
		scenario.deleteOnExit();
		server = new StandInServer(scenario).start();
		server.useAsProxy();
	}

	@After
	public void stopRegistry() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private static HashMap post(String command) throws Exception {
		RequestClient client = new RequestClient();
		client.setRequest(command);
		client.post();
		JsonParser parser = new JsonParser(client.getResponse());
		parser.parse();
		return parser.getResult();
	}

	@Test
	public void registrationAndPriorityTravelEncodedToTheRegistry() throws Exception {
		// the commands as DeviceRegistry words them
		post("{\"command\":\"regist\",\"regid\":\"dev-1\",\"pga\":-65536,\"wakeup\":true}");
		assertEquals(-65536, server.devices.get("dev-1").get("pga"));
		post("{\"command\":\"set_priority\",\"regid\":\"dev-1\",\"current_priority\":2}");
		HashMap bought = post("{\"command\":\"buy_priority\",\"regid\":\"dev-2\",\"old_priority\":0}");
		assertEquals(3, bought.get("current_priority"));
		HashMap priority = post("{\"command\":\"get_priority\",\"regid\":\"dev-1\"}");
		assertEquals(3, priority.get("max_priority"));
		assertEquals(2, priority.get("current_priority"));
		post("{\"command\":\"remove\",\"regid\":\"dev-1\"}");
		assertEquals(Boolean.FALSE, post("{\"command\":\"get_info\",\"regid\":\"dev-1\"}").get("registered"));
		try {
			post("{\"command\":\"no_such_command\",\"regid\":\"dev-1\"}");
			fail("an unknown command must fail");
		} catch (java.io.IOException expected) {
		}
	}
}
