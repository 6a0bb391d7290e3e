package com.dramenia.pigeon;

import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.Request;
import com.dramenia.pigeon.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's own login calls (token, then GET /users/me) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	@Test
	public void logsInAndGetsTheServersMessageForAWrongPassword() throws Exception {
		StandIn.signUp("13100000003", "secret");
		User user = UserService.getInstance().login("13100000003", "secret");
		assertEquals("13100000003", user.getUsername());
		assertEquals(0, (int) user.getStatus());
		assertTrue(Request.hasAuthenticated());

		try {
			UserService.getInstance().login("13100000003", "wrong");
			fail();
		} catch (ApplicationException e) {
			assertEquals("用户名或密码错误", e.getError().getMessage());
		}
	}
}
