/*
 * Tests BaseRedisCommand and the Jedis pool wiring against a live server. Covered are how
 * redis.server picks a single-node or a Sentinel pool, string and hash commands in both String and
 * byte[] forms, and channel subscriptions that end when a handler unsubscribes. A final test
 * checks that a failing command gives its connection back to the pool. Most tests use the example
 * application's context. ApplicationContextRunner builds extra contexts that need other property
 * values. Each test deletes its "t:" keys before and after use.
 */
package cn.bravelix.redis.springboot;

import static org.junit.Assert.*;

import cn.bravelix.redis.example.ExampleApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.test.context.junit4.SpringRunner;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.Pool;

/**
 * Jobs 7 to 11, through the beans of the auto-configuration, against redis-server on localhost:6379
 * and a Sentinel on localhost:26379 that watches it as mymaster.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class BaseRedisCommandTest {
	/**
	 * The factory bean's error text for a missing or malformed server string, compared verbatim,
	 * so it must match the thrown message exactly.
	 */
	private static final String WRONG_SERVER = "server配置不正确。\n配置形式1: redis_ip:redis_port、\n配置方式2: mastername,sentinel1_ip:sentinel1_port,sentinel2_ip:sentinel2_port,...";

	@Autowired
	private BaseRedisCommand baseRedisCommand;
	@Autowired
	private SpringJedisPoolFactoryBean jedisPoolFactoryBean;
	@Autowired
	private Pool<?> pool;

	/**
	 * Builds throwaway contexts from only Boot's Redis auto-configuration and this library's
	 * configuration, so each run can set its own redis.server without touching the shared test
	 * context.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, RedisCommandConfiguration.class));

	@Test
	public void poolFromServerString() throws Exception {
		assertTrue(pool instanceof JedisPool);
		assertSame(pool, jedisPoolFactoryBean.getObject());
		// "mastername,host:port" gives a JedisSentinelPool; the set and get prove the Sentinel
		// resolved mymaster to a live server.
		runner.withPropertyValues("redis.server=mymaster,localhost:26379").run(context -> {
			assertTrue(context.getBean(Pool.class) instanceof JedisSentinelPool);
			BaseRedisCommand sentinelCommand = context.getBean(BaseRedisCommand.class);
			assertEquals("OK", sentinelCommand.set("t:sentinel", "v"));
			assertEquals("v", sentinelCommand.get("t:sentinel"));
			sentinelCommand.del("t:sentinel");
		});
		// "a:b:c" fits neither documented form, so startup fails; getMostSpecificCause digs the
		// factory's own exception out of Spring's wrapping.
		runner.withPropertyValues("redis.server=a:b:c").run(context ->
				assertEquals(WRONG_SERVER, NestedExceptionUtils.getMostSpecificCause(context.getStartupFailure()).getMessage()));
		try {
			// With no server set at all, getObject fails with the same message.
			new SpringJedisPoolFactoryBean().getObject();
			fail();
		} catch (RuntimeException e) {
			assertEquals(WRONG_SERVER, e.getMessage());
		}
	}

	@Test
	public void keysAndStrings() {
		baseRedisCommand.del("t:b1");
		assertEquals("OK", baseRedisCommand.set("t:b1", "v1"));
		assertEquals("v1", baseRedisCommand.get("t:b1"));
		// BaseRedisCommand returns Redis's integer replies as Long: setnx gives 0 because t:b1
		// exists and 1 when it creates t:b2.
		assertEquals(Long.valueOf(0), baseRedisCommand.setnx("t:b1", "other"));
		assertEquals(Long.valueOf(1), baseRedisCommand.setnx("t:b2", "v2"));
		assertEquals("OK", baseRedisCommand.setex("t:b3", 100, "v3"));
		assertEquals(Long.valueOf(1), baseRedisCommand.expire("t:b1", 100));
		// The glob t:b* matches the three keys set so far; t:b4 is written only later.
		assertEquals(new HashSet<>(Arrays.asList("t:b1", "t:b2", "t:b3")), baseRedisCommand.getAllKeys("t:b*"));
		assertEquals(Long.valueOf(1), baseRedisCommand.del("t:b2"));
		assertFalse(baseRedisCommand.exists("t:b2"));
		assertEquals("OK", baseRedisCommand.set("t:b4".getBytes(), "v4".getBytes()));
		assertArrayEquals("v4".getBytes(), baseRedisCommand.get("t:b4".getBytes()));
		assertEquals("OK", baseRedisCommand.setex("t:b4".getBytes(), 100, "v5".getBytes()));
		// expire on a missing key replies 0, while on the existing t:b1 above it replied 1.
		assertEquals(Long.valueOf(0), baseRedisCommand.expire("t:none".getBytes(), 100));
		assertTrue(baseRedisCommand.exists("t:b4".getBytes()));
		assertEquals(Long.valueOf(1), baseRedisCommand.del("t:b4".getBytes()));
		baseRedisCommand.del("t:b1");
		baseRedisCommand.del("t:b3");
	}

	@Test
	public void hashes() {
		baseRedisCommand.del("t:bh");
		assertEquals("OK", baseRedisCommand.hmset("t:bh", Collections.singletonMap("f1", "v1")));
		assertEquals(Long.valueOf(1), baseRedisCommand.hset("t:bh", "f2", "v2"));
		assertEquals("v2", baseRedisCommand.hget("t:bh", "f2"));
		Map<String, String> hash = new HashMap<>();
		hash.put("f1", "v1");
		hash.put("f2", "v2");
		assertEquals(hash, baseRedisCommand.hgetAll("t:bh"));
		assertEquals("OK", baseRedisCommand.hmset("t:bh".getBytes(), Collections.singletonMap("f3".getBytes(), "v3".getBytes())));
		assertEquals(Long.valueOf(1), baseRedisCommand.hset("t:bh".getBytes(), "f4".getBytes(), "v4".getBytes()));
		assertArrayEquals("v3".getBytes(), baseRedisCommand.hget("t:bh".getBytes(), "f3".getBytes()));
		// Two String-written fields plus f3 and f4 make 4; byte[] map keys compare by identity, so
		// only the size is checked.
		assertEquals(4, baseRedisCommand.hgetAll("t:bh".getBytes()).size());
		baseRedisCommand.del("t:bh");
	}

	@Test
	public void pubSubByChannel() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		Map<String, SubscribeMessageHandler<String>> handlers = new HashMap<>();
		RedisPubSub pubSub = new RedisPubSub(handlers);
		// pubSub is built first so the t:c2 handler can capture it and unsubscribe; both handlers
		// are put in before the subscriber thread starts.
		handlers.put("t:c1", msg -> received.add("c1:" + msg));
		handlers.put("t:c2", msg -> {
			received.add("c2:" + msg);
			pubSub.unsubscribe();
		});
		// subscribe blocks its thread until unsubscribed, so it runs apart from the test thread.
		Thread subscriber = new Thread(() -> baseRedisCommand.subscribe(pubSub));
		subscriber.start();
		// publish returns the receiver count, 0 until the subscription is live; up to 100 tries 50
		// ms apart wait about 5 s. Messages sent with 0 receivers are dropped, so exactly one
		// "c1:a" is queued.
		for (int i = 0; i < 100 && baseRedisCommand.publish("t:c1", "a") == 0; i++) {
			Thread.sleep(50);
		}
		// The t:c2 handler unsubscribes, which ends subscribe and lets the thread finish, as the
		// join and isAlive check confirm.
		assertEquals(Long.valueOf(1), baseRedisCommand.publish("t:c2", "b"));
		assertEquals("c1:a", received.poll(5, TimeUnit.SECONDS));
		assertEquals("c2:b", received.poll(5, TimeUnit.SECONDS));
		subscriber.join(5000);
		assertFalse(subscriber.isAlive());

		RedisBinaryPubSub binaryPubSub = new RedisBinaryPubSub();
		// Same pattern with byte[] channels and messages: the handler records the first message
		// and unsubscribes.
		binaryPubSub.setChannelsWithHandlers(Collections.singletonMap("t:bc".getBytes(), msg -> {
			received.add("bc:" + new String(msg));
			binaryPubSub.unsubscribe();
		}));
		Thread binarySubscriber = new Thread(() -> baseRedisCommand.subscribeBinary(binaryPubSub));
		binarySubscriber.start();
		for (int i = 0; i < 100 && baseRedisCommand.publish("t:bc".getBytes(), "x".getBytes()) == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("bc:x", received.poll(5, TimeUnit.SECONDS));
		binarySubscriber.join(5000);
		assertFalse(binarySubscriber.isAlive());
	}

	@Test
	public void usingHandsTheJedisBackWhenTheCommandFails() {
		// A pool of exactly one connection with a 2 s wait: if the failing get kept its Jedis, the
		// del below could not obtain a connection and would fail after the wait instead of
		// returning 1.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(1);
		config.setMaxWaitMillis(2000);
		JedisPool onePool = new JedisPool(config, "localhost", 6379);
		BaseRedisCommand command = new BaseRedisCommand();
		command.setRedisResource(new JedisPoolResource(onePool));
		command.hset("t:wrong", "f", "v");
		try {
			// A string read on a hash key gets a WRONGTYPE error, which arrives as
			// JedisDataException itself, not wrapped.
			command.get("t:wrong");
			fail();
		} catch (JedisDataException e) {
			assertTrue(e.getMessage().startsWith("WRONGTYPE"));
		}
		assertEquals(Long.valueOf(1), command.del("t:wrong"));
		// Only this private pool is closed; the shared pool belongs to the context.
		onePool.close();
	}
}
