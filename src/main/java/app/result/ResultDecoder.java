/*
 * Decodes Base64 message text and reports the licence check status, creating new helper instances
 * on every call.
 */
package app.result;

import com.bellerex.util.security.Base64Util;

import license.LicenseChecker;

public class ResultDecoder {//消息解码与授权状态

	public String decode(String value) {
		return new Base64Util().decryption(value);
	}

	public Integer getStatus() {//授权校验的状态码，0为已注册
		return new LicenseChecker().checkLicense();
	}
}
