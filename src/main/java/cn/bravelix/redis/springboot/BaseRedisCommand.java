/*
 * Exposes a set of single Redis commands, in String and byte[] forms, over the connection source
 * held in redisResource. Each public method wraps one Jedis call in an anonymous ResourceBlock and
 * passes it, with redisResource, to ResourceHelper.using, which returns the block's result to the
 * caller. setRedisResource must be called before any command, because every method reads the field
 * when it runs.
 */
package cn.bravelix.redis.springboot;

import cn.bravelix.common.ext.res.Resource;
import cn.bravelix.common.ext.res.ResourceBlock;
import cn.bravelix.common.ext.res.ResourceHelper;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class BaseRedisCommand {
	/**
	 * Supplies the Jedis connection for each command. It is shared by all methods and is null
	 * until the setter runs.
	 */
	protected Resource<Jedis> redisResource;

	/**
	 * Wiring point for the connection source, for example a JedisPoolResource around a pool.
	 */
	public void setRedisResource(Resource<Jedis> redisResource) {
		this.redisResource = redisResource;
	}
	
	/**
	 * Result is the Redis PUBLISH reply, the number of subscribers that received the message.
	 */
	public Long publish(final byte[] channel, final byte[] message) {
		return ResourceHelper.using(this.redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.publish(channel, message);
			}
		});
	}
	
	/**
	 * Text form of publish, with the same reply.
	 */
	public Long publish(final String channel, final String message) {
		return ResourceHelper.using(this.redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.publish(channel, message);
			}
		});
	}
	
	/**
	 * The channel list is read from the handler map before a connection is used, so the map must
	 * already be filled. Jedis subscribe blocks the calling thread while the subscription lasts,
	 * so this call does not return until the listener unsubscribes.
	 */
	public Void subscribeBinary(final RedisBinaryPubSub redisBinaryPubSub) {
		final byte[][] channels = redisBinaryPubSub.getChannels();
		return ResourceHelper.using(this.redisResource, new ResourceBlock<Jedis, Void>() {
			@Override
			public Void apply(Jedis resource) throws Exception {
				resource.subscribe(redisBinaryPubSub, channels);
				return null;
			}
		});
	}
	
	/**
	 * Text form of subscribeBinary; it also blocks, and the result is always null.
	 */
	public Void subscribe(final RedisPubSub redisPubSub) {
		final String[] channels = redisPubSub.getChannels();
		return ResourceHelper.using(this.redisResource, new ResourceBlock<Jedis, Void>() {
			@Override
			public Void apply(Jedis resource) throws Exception {
				resource.subscribe(redisPubSub, channels);
				return null;
			}
		});
	}
	
	/**
	 * Redis replies 1 when the key was newly set and 0 when it already existed, so the value is
	 * never overwritten.
	 */
	public Long setnx(final String key, final String value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.setnx(key, value);
			}
		});
	}
	
	/**
	 * Writes every field of the map into the hash in one command.
	 */
	public String hmset(final String key, final Map<String, String> hash) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.hmset(key, hash);
			}
		});
	}
	
	/**
	 * Reply is 1 for a newly created field and 0 when an existing field's value was replaced.
	 */
	public Long hset(final String key, final String field, final String value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.hset(key, field, value);
			}
		});
	}
	
	/**
	 * Returns all field/value pairs of the hash; a missing key yields an empty map.
	 */
	public Map<String, String> hgetAll(final String key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Map<String, String>>() {
			@Override
			public Map<String, String> apply(Jedis resource) throws Exception {
				return resource.hgetAll(key);
			}
		});
	}
	
	/**
	 * Returns null when the key or the field does not exist.
	 */
	public String hget(final String key, final String field) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.hget(key, field);
			}
		});
	}

	/**
	 * Returns null for a missing key.
	 */
	public String get(final String key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.get(key);
			}
		});
	}

	/**
	 * Overwrites any existing value at the key.
	 */
	public String set(final String key, final String value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.set(key, value);
			}
		});
	}

	/**
	 * Reply is the number of keys removed, so 0 means the key was absent.
	 */
	public Long del(final String key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.del(key);
			}
		});
	}

	/**
	 * True only if the key is present at call time.
	 */
	public Boolean exists(final String key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Boolean>() {
			@Override
			public Boolean apply(Jedis resource) throws Exception {
				return resource.exists(key);
			}
		});
	}

	/**
	 * Reply is 1 when the timeout was set and 0 when the key does not exist.
	 */
	public Long expire(final String key, final int seconds) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.expire(key, seconds);
			}
		});
	}

	/**
	 * Sets the value and its timeout in one command, so the key never exists without an expiry.
	 */
	public String setex(final String key, final int seconds, final String value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.setex(key, seconds, value);
			}
		});
	}

	/**
	 * Binary form of hmset; keys and fields are sent as raw bytes.
	 */
	public String hmset(final byte[] key, final Map<byte[], byte[]> hash) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.hmset(key, hash);
			}
		});
	}

	/**
	 * Binary form of hset with the same 1/0 reply.
	 */
	public Long hset(final byte[] key, final byte[] field, final byte[] value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.hset(key, field, value);
			}
		});
	}

	/**
	 * Binary form of hgetAll.
	 */
	public Map<byte[], byte[]> hgetAll(final byte[] key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Map<byte[], byte[]>>() {
			@Override
			public Map<byte[], byte[]> apply(Jedis resource) throws Exception {
				return resource.hgetAll(key);
			}
		});
	}

	/**
	 * Binary form of hget; it returns null when nothing is stored.
	 */
	public byte[] hget(final byte[] key, final byte[] field) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, byte[]>() {
			@Override
			public byte[] apply(Jedis resource) throws Exception {
				return resource.hget(key, field);
			}
		});
	}

	/**
	 * Binary form of get; it returns null for a missing key.
	 */
	public byte[] get(final byte[] key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, byte[]>() {
			@Override
			public byte[] apply(Jedis resource) throws Exception {
				return resource.get(key);
			}
		});
	}

	/**
	 * Binary form of set.
	 */
	public String set(final byte[] key, final byte[] value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.set(key, value);
			}
		});
	}

	/**
	 * Binary form of del; the reply counts removed keys.
	 */
	public Long del(final byte[] key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.del(key);
			}
		});
	}

	/**
	 * Binary form of exists.
	 */
	public Boolean exists(final byte[] key) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Boolean>() {
			@Override
			public Boolean apply(Jedis resource) throws Exception {
				return resource.exists(key);
			}
		});
	}

	/**
	 * Binary form of expire with the same 1/0 reply.
	 */
	public Long expire(final byte[] key, final int seconds) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Long>() {
			@Override
			public Long apply(Jedis resource) throws Exception {
				return resource.expire(key, seconds);
			}
		});
	}

	/**
	 * Binary form of setex.
	 */
	public String setex(final byte[] key, final int seconds, final byte[] value) {
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, String>() {
			@Override
			public String apply(Jedis resource) throws Exception {
				return resource.setex(key, seconds, value);
			}
		});
	}
	
	/**
	 * pattern is a KEYS glob pattern, e.g. "user:*". The server matches it against the whole
	 * keyspace in one call.
	 */
	public Set<String> getAllKeys(final String pattern) {
		// Returns an empty set when no key matches the pattern.
		return ResourceHelper.using(redisResource, new ResourceBlock<Jedis, Set<String>>() {
			@Override
			public Set<String> apply(Jedis resource) throws Exception {
				return resource.keys(pattern);
			}
		});
	}
}
