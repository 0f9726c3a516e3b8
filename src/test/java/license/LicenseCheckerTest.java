/*
 * Checks that an unconfigured machine gets the not-found code from the licence check, that a known
 * Base64 text decodes to its message, that bad Base64 gives null, and that result codes map to
 * message texts.
 */
package license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.result.ResultCode;
import app.result.ResultMessages;

import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

	@Test
	void noSerialIsNotFound() {
		assertEquals(ResultCode.NOTFIND.getCode(), new LicenseChecker().checkLicense());
	}

	@Test
	void messagesDecode() {
		assertEquals("未发现序列号", new LicenseChecker().decrypt("5pyq5Y+R546w5bqP5YiX5Y+3"));
		assertNull(new LicenseChecker().decrypt("not base64!"));
		assertEquals("注册成功", ResultMessages.messages().get(ResultCode.SUCCESS.getCode()));
		assertEquals("系统未注册", ResultMessages.messages().get(ResultCode.MATCH.getCode()));
	}
}
