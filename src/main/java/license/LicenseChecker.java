/*
 * Resolves a product serial number once at construction, first from an environment variable named
 * "lic_" plus MD5Util.getCrypt of the SerialVerifier text, else from the YAML key
 * productSerialNumber. checkLicense hands that serial to SerialVerifier.verify and maps the
 * integer result to a ResultCode code, logging decoded messages and the SerialVerifier text on
 * non-success paths. decrypt is a separate helper that delegates to the ISecurity field.
 */
package license;

import app.result.ResultCode;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.Base64Util;
import com.bellerex.util.security.ISecurity;
import com.bellerex.util.security.MD5Util;
import com.bellerex.util.yaml.YamlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 校验工具类 <br>
 */
public class LicenseChecker {
    private String serialNumber;
    /**
     * Decoder for the fixed messages built at the start of checkLicense.
     */
    private final Base64Util base64 = new Base64Util();
    private final Logger log = LoggerFactory.getLogger("MybatisLogger");
    /**
     * Used only by decrypt; declared as the ISecurity interface, unlike the base64 field.
     */
    private ISecurity security = new Base64Util();

    public LicenseChecker() {
        // System.getenv returns null when the variable is unset, and the name depends on
        // SerialVerifier's text, so each distinct text looks up a different variable.
        serialNumber = System.getenv("lic_"+MD5Util.getCrypt(new SerialVerifier().getText()));
        // When the environment gives no usable value, the YAML setting is the fallback.
        if (StringUtil.isBlank(serialNumber)) {
            serialNumber = YamlUtil.getValue("productSerialNumber");
        }
    }


    /**
     * 获取序列号信息
     *
     * @return 序列号
     */
    private String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 校验序列号
     *
     * @return returncode
     */
    public Integer checkLicense() {
        SerialVerifier sv = new SerialVerifier();
        // Shadows the field with the same value, read once per call.
        String serialNumber = this.getSerialNumber();
        String message1 = base64.decryption("5pyq5Y+R546w5bqP5YiX5Y+3");
        String message2 = base64.decryption("5peg5pWI5bqP5YiX5Y+3");
        String message3 = base64.decryption("6K+V55So5pyf5bey57uT5p2f");
        String message4 = base64.decryption("6K+36K6/6Zeu57O757uf5rOo5YaM6aG16Z2iLOS+neeFp+ezu+e7n+aPkOekuui/m+ihjOezu+e7n+azqOWGjOOAguS6jOasoeW8gOWPkeS6uuWRmOmcgOaJi+WKqOWwhuS6p+WTgeW6j+WIl+WPt+Whq+WFpeW3peS9nOWMuumXtGJvb3RzdHJhcC55bWzmlofku7bkuK0=");
        String message5 = base64.decryption("57O757uf5pyq5rOo5YaM");
        String message6 = base64.decryption("57O757uf5pe25pWI5byC5bi4");
        String message7 = base64.decryption("5pys5py65rOo5YaM56CB5Li6");
        String message8 = base64.decryption("546v5aKD5Y+Y6YeP5Lit6YWN572u");
        try {
            // With no serial, verify is never called; the log line names the environment variable
            // to set.
            if (StringUtil.isEmpty(serialNumber)) {
                log.info(message1);
                log.info(message4);
                log.info(message7 + new SerialVerifier().getText());
                log.info(message8 + ":" + "lic_"+MD5Util.getCrypt(new SerialVerifier().getText()));
                return ResultCode.NOTFIND.getCode();
            }
            // Mapping: 1 gives MATCH, 2 gives TIMEOUT, any negative gives TIMEEXCEPTION, and 0 or
            // any other value (for example 3) gives SUCCESS.
            int result = sv.verify(serialNumber);
            if (result == 1) {
                log.info(message5);
                log.info(message4);
                log.info(message7 + new SerialVerifier().getText());
                return ResultCode.MATCH.getCode();
            } else if (result == 2) {
                log.info(message3);
                log.info(message4);
                log.info(message7 + new SerialVerifier().getText());
                return ResultCode.TIMEOUT.getCode();
            } else if (result < 0) {
                log.info(message6);
                log.info(message4);
                log.info(message7 + new SerialVerifier().getText());
                return ResultCode.TIMEEXCEPTION.getCode();
            } else if (result == 0) {
                return ResultCode.SUCCESS.getCode();
            } else {
                return ResultCode.SUCCESS.getCode();
            }
        } catch (Exception e) {
            log.error("", e);
            log.info(message2);
            log.info(message4);
            log.info(message7 + new SerialVerifier().getText());
        }
        return ResultCode.EXCETPION.getCode();
    }

    /**
     * Returns null instead of throwing when decryption fails, so callers must handle null.
     */
    public String decrypt(String value) {
        try {
            return security.decryption(value);
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }


}
