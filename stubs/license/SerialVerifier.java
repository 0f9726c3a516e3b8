/*
 * STAND-IN for the vendor's serial verifier, which cannot be had here.
 * getText() gives this machine's registration code (from its host name);
 * verify() refuses every serial (1: not registered). It never registers anything.
 */
package license;

import com.bellerex.util.security.MD5Util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SerialVerifier {

	public String getText() {//本机注册码
		try {
			return MD5Util.getCrypt(InetAddress.getLocalHost().getHostName()).toUpperCase();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	public int verify(String serial) {//任何序列号都不通过
		return 1;
	}
}
