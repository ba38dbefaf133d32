/*
 * Tests RedisCommand and the Redis lock from the shared context against a live server. The first
 * test checks that startup joined both command beans to one server and started the probe. The next
 * ones cover string, hash and sorted-set commands, where RedisCommand turns some replies into
 * Boolean. One test covers a subscription that is stopped from the test thread. The last covers
 * the lock's expiry, its release when the work throws, and its refusal when the key is already
 * taken.
 */
package cn.bravelix.redis.springboot;

import static org.junit.Assert.*;

import cn.bravelix.redis.example.ExampleApplication;
import cn.bravelix.redis.springboot.lock.RedisDistributedLockImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.DefaultTuple;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Jobs 0 to 6, through the beans of the auto-configuration, against redis-server on localhost:6379.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class RedisCommandTest {
	@Autowired
	private RedisCommand redisCommand;
	@Autowired
	private RedisDistributedLockImpl lock;
	@Autowired
	private BaseRedisCommand baseRedisCommand;

	@Test
	public void startJoinsTheBeansAndStartsTheProbe() {
		// executeCommand hands the lambda the live connection; returning it shows Boot's factory
		// made Jedis connections.
		assertTrue(redisCommand.executeCommand((connection, objects) -> connection) instanceof JedisConnection);
		redisCommand.set("t:start", "v");
		// A value written through the connection-factory path is read through the Jedis pool path,
		// so both reach the same server.
		assertEquals("v", baseRedisCommand.get("t:start"));
		assertTrue(lock.exe("t:start:lock", () -> redisCommand.exists("t:start:lock")));
		// Scans every live thread's stack for a RedisCommand frame whose method name contains
		// "detect".
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().equals(RedisCommand.class.getName()) && e.getMethodName().contains("detect"))));
		redisCommand.del("t:start");
	}

	@Test
	public void keysAndStrings() {
		redisCommand.del("t:k1", "t:k2", "t:k3");
		redisCommand.set("t:k1", "v1");
		assertEquals("v1", redisCommand.get("t:k1"));
		assertArrayEquals("v1".getBytes(), redisCommand.get("t:k1".getBytes()));
		// Here setnx returns Boolean: true on first write, false when the key exists, leaving "a"
		// in place.
		assertTrue(redisCommand.setnx("t:k2", "a"));
		assertFalse(redisCommand.setnx("t:k2", "b"));
		assertEquals("a", redisCommand.get("t:k2"));
		redisCommand.setex("t:k3", 100, "c");
		assertEquals("c", redisCommand.get("t:k3"));
		// Right after setex with 100 seconds the TTL is at most 100; above 90 allows for elapsed
		// time.
		assertTrue(redisCommand.executeCommand((connection, objects) -> connection.ttl("t:k3".getBytes())) > 90);
		assertTrue(redisCommand.expire("t:k1", 100));
		assertEquals(new HashSet<>(Arrays.asList("t:k1", "t:k2", "t:k3")), redisCommand.keys("t:k*"));
		redisCommand.del("t:k1", "t:k2", "t:k3");
		assertFalse(redisCommand.exists("t:k1") || redisCommand.exists("t:k2") || redisCommand.exists("t:k3"));
		try {
			// An empty key array is rejected with IllegalArgumentException and this exact message.
			redisCommand.del(new String[0]);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("参数错误", e.getMessage());
		}
	}

	@Test
	public void hashes() {
		redisCommand.del("t:h");
		// A missing hash reads as an empty map, not null.
		assertTrue(redisCommand.hgetAll("t:h").isEmpty());
		Map<String, String> hash = new HashMap<>();
		hash.put("f1", "v1");
		hash.put("f2", "v2");
		redisCommand.hmset("t:h", hash);
		assertTrue(redisCommand.hset("t:h", "f3", "v3"));
		assertEquals("v3", redisCommand.hget("t:h", "f3"));
		hash.put("f3", "v3");
		assertEquals(hash, redisCommand.hgetAll("t:h"));
		redisCommand.del("t:h");
	}

	@Test
	public void sortedSets() {
		redisCommand.del("t:z");
		assertTrue(redisCommand.zAdd("t:z", 1, "a"));
		Set<RedisZSetCommands.Tuple> tuples = new HashSet<>();
		tuples.add(new DefaultTuple("b".getBytes(), 2.0));
		tuples.add(new DefaultTuple("c".getBytes(), 3.0));
		// The reply counts new members only: b and c, so 2.
		assertEquals(Long.valueOf(2), redisCommand.zAdd("t:z", tuples));
		assertEquals(Long.valueOf(3), redisCommand.zCard("t:z"));
		// The score range is inclusive: b (2.0) and c (3.0) match, a (1.0) does not.
		assertEquals(Long.valueOf(2), redisCommand.zCount("t:z", 2, 3));
		// Ranks 0 to 1 are the two lowest scores, a and b; comparing as sets ignores their order.
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), redisCommand.zRange("t:z", 0, 1));
		assertEquals(new HashSet<>(Arrays.asList("b", "c")), redisCommand.zRangeByScore("t:z", 1.5, 3));
		// This removes a and b, leaving only c, as the next assertion shows; the reply is the
		// count removed.
		assertEquals(Long.valueOf(2), redisCommand.zRem("t:z", 1, 2));
		assertEquals(new HashSet<>(Arrays.asList("c")), redisCommand.zRange("t:z", 0, -1));
		redisCommand.del("t:z");
	}

	@Test
	public void pubSubUntilUnsubscribe() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Records each message as "channel:body" so the test can check both parts.
		Thread subscriber = new Thread(() -> redisCommand.subscribe(new AbstractMessageListener() {
			@Override
			public void onMessage(Message message, String pattern) {
				received.add(new String(message.getChannel()) + ":" + new String(message.getBody()));
			}
		}, "t:ch"));
		subscriber.start();
		for (int i = 0; i < 100 && redisCommand.publish("t:ch", "first") == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(Long.valueOf(1), redisCommand.publish("t:ch", "second"));
		assertEquals("t:ch:first", received.poll(5, TimeUnit.SECONDS));
		assertEquals("t:ch:second", received.poll(5, TimeUnit.SECONDS));
		// Unsubscribing from the test thread ends the blocked subscribe in the other thread;
		// afterwards a publish reaches no one and returns 0.
		redisCommand.unsubscribe("t:ch");
		subscriber.join(5000);
		assertFalse(subscriber.isAlive());
		assertEquals(Long.valueOf(0), redisCommand.publish("t:ch", "third"));
	}

	@Test
	public void lockHoldsTheKeyWhileWorking() {
		redisCommand.del("t:lock");
		// The work returns the lock key's TTL while it is held, 180 seconds with the bean as
		// configured; after exe the key is gone.
		assertEquals(Long.valueOf(180), lock.exe("t:lock", () -> redisCommand.executeCommand((connection, objects) -> connection.ttl("t:lock".getBytes()))));
		assertFalse(redisCommand.exists("t:lock"));
		lock.setExpire(60);
		try {
			assertEquals(Long.valueOf(60), lock.exe("t:lock", () -> redisCommand.executeCommand((connection, objects) -> connection.ttl("t:lock".getBytes()))));
		} finally {
			// Restored in finally because the lock bean is shared by every test in this context.
			lock.setExpire(0);
		}
		try {
			// The work's exception comes out unchanged as IllegalStateException, and the lock key
			// is still removed.
			lock.exe("t:lock", () -> {
				throw new IllegalStateException("work failed");
			});
			fail();
		} catch (IllegalStateException e) {
			assertFalse(redisCommand.exists("t:lock"));
		}
		// Inside the work the lease ends at once (expire 0) and another value takes the key. exe
		// returns true, and the next assertion shows releasing the lock left that other value in
		// place.
		assertTrue(lock.exe("t:lock", () -> redisCommand.expire("t:lock", 0) && redisCommand.setnx("t:lock", "taken after the lease")));
		assertEquals("taken after the lease", redisCommand.get("t:lock"));
		// With the key already held, exe throws a RuntimeException whose exact message is
		// compared.
		redisCommand.set("t:lock", "held elsewhere");
		try {
			lock.exe("t:lock", () -> "never");
			fail();
		} catch (RuntimeException e) {
			assertEquals("该操作无法完成，已被锁定，请稍后操作。", e.getMessage());
		}
		redisCommand.del("t:lock");
	}
}
