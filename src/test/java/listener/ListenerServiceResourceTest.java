/*
 * Runs the real service twice in child JVMs against local Redis, then inspects its log and what it
 * stored. A first start with no licence must save the request mappings under the service name. A
 * second start with a licence variable must still end unregistered and list the name once in
 * serviceName.
 */
package listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellerex.util.security.MD5Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import license.SerialVerifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/** Starts the real service in a child JVM against Redis on 127.0.0.1:6379, as a user does. */
class ListenerServiceResourceTest {

	private static LettuceConnectionFactory factory;
	private static RedisTemplate<String, Object> redis;

	@BeforeAll
	static void connect() {
		// Both afterPropertiesSet calls set up the beans by hand, because no Spring context exists
		// in this test.
		factory = new LettuceConnectionFactory("127.0.0.1", 6379);
		factory.afterPropertiesSet();
		redis = new RedisTemplate<>();
		redis.setConnectionFactory(factory);
		redis.afterPropertiesSet();
	}

	@AfterAll
	static void disconnect() {
		factory.destroy();
	}

	/**
	 * Launches app.Application with this JVM's java binary and classpath, port 0 so any free port
	 * is used, and the given extra environment; the combined output goes to a temp log whose text
	 * is returned. The child must exit within 120 seconds with status 0, or the test fails.
	 */
	private static String start(String name, Map<String, String> env) throws Exception {
		File log = File.createTempFile("service", ".log");
		log.deleteOnExit();
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "app.Application",
				"--server.port=0", "--spring.application.name=" + name).redirectErrorStream(true).redirectOutput(log);
		pb.environment().putAll(env);
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the service did not exit");
		assertEquals(0, p.exitValue());
		return Files.readString(log.toPath());
	}

	@Test
	void startSavesMappingsThenLicenceStopsIt() throws Exception {
		// A random suffix keeps the Redis key from clashing with earlier runs.
		String name = "test-service-" + UUID.randomUUID();
		assertTrue(start(name, Collections.emptyMap()).contains("未发现序列号"));
		JSONArray mappings = (JSONArray) redis.opsForValue().get(name);
		assertTrue(mappings.stream().map(JSONObject.class::cast).anyMatch(m -> "/error".equals(m.getString("url"))
				&& "GET".equals(m.getString("type")) && name.equals(m.getString("servername"))));

		// The variable name is lic_ plus the MD5 of this machine's registration code, so it
		// differs per host; any serial value here is refused.
		String lic = "lic_" + MD5Util.getCrypt(new SerialVerifier().getText());
		assertTrue(start(name, Collections.singletonMap(lic, "ANY-SERIAL")).contains("系统未注册"));
		JSONArray names = (JSONArray) redis.opsForValue().get("serviceName");
		assertEquals(1, Collections.frequency(names, name));
	}

	@Test
	void emptyNameSavesNothing() throws Exception {
		assertTrue(start("", Collections.emptyMap()).contains("没有获取到服务名称，资源信息无法保存"));
		assertFalse(redis.hasKey(""));
	}
}
