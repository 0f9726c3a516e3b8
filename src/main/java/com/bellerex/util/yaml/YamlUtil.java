/*
 * Reads one top-level key from bootstrap.yml on the classpath, opening and parsing the whole file
 * again on every call.
 */
package com.bellerex.util.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class YamlUtil {

	private YamlUtil() {
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * 读取类路径下bootstrap.yml的顶层配置项
	 * @param key
	 * @return 文件或配置项不存在时为null
	 */
	public static String getValue(String key) {
		try (InputStream in = YamlUtil.class.getClassLoader().getResourceAsStream("bootstrap.yml")) {
			if (in == null) {
				return null;
			}
			Map<String, Object> values = new Yaml().load(in);
			// An empty document loads as null and is treated like a missing key; values that are
			// not strings are rendered with String.valueOf.
			Object value = values == null ? null : values.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
