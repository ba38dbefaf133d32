package cn.bravelix.redis.springboot.lock;

import cn.bravelix.redis.springboot.RedisCommand;

import java.util.Random;

/**
 * 使用redis实现分布式锁。
 */
public class RedisDistributedLockImpl extends AbstractDistributedLockImpl {

	private RedisCommand redisCommand;

	private static final String LOCKED = "TRUE";
	private static final long MILLI_NANO_CONVERSION = 1000 * 1000L;
	private static final long DEFAULT_TIME_OUT = 100L;
	private final static Random RANDOM = new Random();

	private static final long EXPIRE = 180l;

	private long expire = 0;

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
		redisCommand.del(key);
	}

	/**
	 * Spins on SETNX for up to timeout milliseconds. The default of 100 ms becomes 100,000,000 ns.
	 * Between tries it sleeps 3 ms plus 0–499 ns.
	 */
	private boolean lock(String key, long timeout, long secondsToRelease) {
		long nano = System.nanoTime();
		timeout *= MILLI_NANO_CONVERSION;

		try {
			while ((System.nanoTime() - nano) < timeout) {
				if (redisCommand.setnx(key, LOCKED)) {
					// The TTL is set only by the caller that won SETNX, so a holder's key
					// disappears after secondsToRelease.
					redisCommand.expire(key, secondsToRelease);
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
