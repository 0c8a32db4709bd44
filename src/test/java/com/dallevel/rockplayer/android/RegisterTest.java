/*
 * Points Register's static server URL at a local licence server for one call and checks the answer
 * comes back as sent.
 */
package com.dallevel.rockplayer.android;

import com.dallevel.rockplayer.android.host.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** registerOnServer posts the device id and returns the licence server's answer. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerReturnsTheServersRefusal() throws Exception {
		LicenceServer server = new LicenceServer();
		String url = Register.URL_GET_REGITER_CODE;
		// The finally restores the previous URL and stops the server even when the assertion
		// fails.
		try {
			Register.URL_GET_REGITER_CODE = server.url();
			assertEquals("refused 356938035643809", Register.registerOnServer("356938035643809"));
		} finally {
			Register.URL_GET_REGITER_CODE = url;
			server.stop();
		}
	}
}
