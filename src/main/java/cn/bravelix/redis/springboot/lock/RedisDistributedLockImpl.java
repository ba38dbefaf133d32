package cn.bravelix.redis.springboot.lock;

import cn.bravelix.redis.springboot.RedisCommand;
import cn.bravelix.redis.springboot.serial.SerializerUtil;

import java.util.Random;
import java.util.UUID;

import org.springframework.data.redis.connection.RedisStringCommands.SetOption;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 使用redis实现分布式锁。
 */
public class RedisDistributedLockImpl extends AbstractDistributedLockImpl {

	private RedisCommand redisCommand;

	/**
	 * Marks this process's locks; with the thread id it is the holder's token, which unlock checks.
	 */
	private static final String PROCESS_ID = UUID.randomUUID().toString();
	private static final byte[] UNLOCK_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0".getBytes();
	private static final long MILLI_NANO_CONVERSION = 1000 * 1000L;
	private static final long DEFAULT_TIME_OUT = 100L;
	private final static Random RANDOM = new Random();

	private static final long EXPIRE = 180l;

	private long expire = 0;

	private RedisSerializer<String> serializer = SerializerUtil.getStringRedisSerializer();

	public void setRedisCommand(RedisCommand redisCommand) {
		this.redisCommand = redisCommand;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	@Override
	public boolean lock(String key) {
		// An expire of 0 or less falls back to 180 seconds.
		long secondsToRelease = EXPIRE;
		if (expire > 0) {
			secondsToRelease = expire;
		}
		return lock(key, DEFAULT_TIME_OUT, secondsToRelease);
	}

	@Override
	public void unlock(String key) {
		// Deletes the key only while it still holds this holder's token, so a lock that another
		// client took after the lease ran out stays.
		redisCommand.executeCommand((connection, objects) -> connection.eval(UNLOCK_SCRIPT, ReturnType.INTEGER, 1, serializer.serialize(key), token()));
	}

	private byte[] token() {
		return serializer.serialize(PROCESS_ID + ":" + Thread.currentThread().getId());
	}

	/**
	 * Spins on SET NX for up to timeout milliseconds. The default of 100 ms becomes 100,000,000 ns.
	 * Between tries it sleeps 3 ms plus 0–499 ns.
	 */
	private boolean lock(String key, long timeout, long secondsToRelease) {
		long nano = System.nanoTime();
		timeout *= MILLI_NANO_CONVERSION;

		try {
			while ((System.nanoTime() - nano) < timeout) {
				// SET NX EX sets the key and its TTL in one command, so a holder's key always
				// disappears after secondsToRelease.
				if (redisCommand.executeCommand((connection, objects) -> connection.set(serializer.serialize(key), token(), Expiration.seconds(secondsToRelease), SetOption.SET_IF_ABSENT))) {
					return true;
				}
				Thread.sleep(3, RANDOM.nextInt(500));
			}
		} catch (final Exception ex) {
			// An interrupt during the sleep surfaces as a RuntimeException, not as a false return.
			throw new RuntimeException("Locking error", ex);
		}
		return false;
	}

}
