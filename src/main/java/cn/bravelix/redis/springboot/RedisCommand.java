/*
 * Wraps a Spring Data Redis connection factory in a set of blocking Redis commands, each offered
 * with byte-array arguments and as a String overload. The String overloads encode keys, fields and
 * values with one shared string serializer, call the byte-array overload, and decode any result
 * the same way. Every command runs through executeCommand, which borrows a connection from
 * getRedisConnection, runs a lambda on it and closes the connection afterward, so no connection
 * outlives a single call. The factory has to be set before the first command, and subscribe and
 * unsubscribe share a concurrent set of connections so that one thread can end another thread's
 * subscription.
 */
package cn.bravelix.redis.springboot;

import cn.bravelix.redis.springboot.serial.SerializerUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.connection.Subscription;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * redis的操作类。
 */
public class RedisCommand {
	
	private static final Log log = LogFactory.getLog(RedisCommand.class);
	
	/**
	 * Used for every String to byte[] conversion in this class, so keys written through one String
	 * overload match those read through another.
	 */
	private RedisSerializer<String> serializer = SerializerUtil.getStringRedisSerializer();
	
	/**
	 * Setter injection: executeCommand reaches this factory through getRedisConnection, so
	 * commands called before it is set fail after the three connection attempts.
	 */
	public void setRedisConnectionFactory(RedisConnectionFactory redisConnectionFactory) {
		this.redisConnectionFactory = redisConnectionFactory;
	}

	private RedisConnectionFactory redisConnectionFactory;
	
	/**
	 * Holds each connection whose subscribe call has not yet returned; a concurrent key set lets
	 * unsubscribe iterate it while other threads add or remove entries.
	 */
	private final Set<RedisConnection> subscribedConnections = ConcurrentHashMap.newKeySet();
	
	/**
	 * Returns the count Redis reports for PUBLISH, the number of clients that received the
	 * message.
	 */
	public Long publish(final byte[] channel, final byte[] message) {
		return executeCommand((connection, objects)-> {
			return connection.publish(channel, message);
		});
	}
	
	public Long publish(final String channel, final String message) {
		return publish(serializer.serialize(channel), serializer.serialize(message));
	}
	
	public byte[] get(final byte[] key) {
		return executeCommand((connection, objects)-> {
			return connection.get(key);
		});
	}
	
	public String get(final String key) {
		byte[] b = get(serializer.serialize(key));
		return serializer.deserialize(b);
	}
	
	public void set(final byte[] key, final byte[] value) {
		executeCommand((connection, objects)-> {
			connection.set(key, value);
			return null;			
		});
	}
	
	public void set(final String key, final String value) {
		set(serializer.serialize(key), serializer.serialize(value));
	}
	
	/**
	 * True when the key was absent and is now set; an existing value is left as it is.
	 */
	public Boolean setnx(final byte[] key, final byte[] value) {
		return executeCommand((connection, objects)-> {
			return connection.setNX(key, value);
		});
	}
	
	public Boolean setnx(final String key, final String value) {
		return setnx(serializer.serialize(key), serializer.serialize(value));
	}
	
	public void hmset(final byte[] key, final Map<byte[], byte[]> hash) {
		executeCommand((connection, objects)-> {
			connection.hMSet(key, hash);
			return null;
		});	
	}
	
	public void hmset(final String key, final Map<String, String> hash) {
		byte[] bkey = serializer.serialize(key);
		Map<byte[], byte[]> bhash = new HashMap<byte[], byte[]>();
		// A null map is sent on as an empty hash rather than rejected here.
		if(hash != null) {
			for(Map.Entry<String, String> entry : hash.entrySet()) {
				bhash.put(serializer.serialize(entry.getKey()), serializer.serialize(entry.getValue()));
			}
		}
		hmset(bkey, bhash);
	}
	
	public void del(final String... keys) {
		// Only the String form checks its arguments: a null or empty key list throws before any
		// connection is taken.
		if(keys != null && keys.length >= 1) {
			byte[][] btkeys = new byte[keys.length][];
			for(int i = 0; i < keys.length; i++) {
				btkeys[i] = serializer.serialize(keys[i]);
			}
			del(btkeys);
		}else {
			throw new IllegalArgumentException("参数错误");
		}
	}
	
	public void del(final byte[]... keys) {
		executeCommand((connection, objects)-> {
			connection.del(keys);
			return null;			
		});
	}
	
	
	public Boolean expire(final String key, final long seconds) {
		return expire(serializer.serialize(key), seconds);
	}
	
	/**
	 * The timeout is in seconds; Redis answers false when the key does not exist.
	 */
	public Boolean expire(final byte[] key, final long seconds) {
		return executeCommand((connection, objects)-> {
			return connection.expire(key, seconds);		
		});
	}
	
	public Set<byte[]> keys(final byte[] pattern) {
		return executeCommand((connection, objects)-> {
			return connection.keys(pattern);		
		});
	}
	
	/**
	 * Decodes each matching key with the shared serializer into a new HashSet.
	 */
	public Set<String> keys(final String pattern) {
		Set<byte[]> keys = keys(serializer.serialize(pattern));
		Set<String> strKeys = new HashSet<String>();
		for(byte[] key : keys) {
			strKeys.add(serializer.deserialize(key));
		}
		return strKeys;
	}
	
	public void setex(final byte[] key, final long seconds, final byte[] value) {
		executeCommand((connection, objects)-> {
			connection.setEx(key, seconds, value);
			return null;			
		});
	}
	
	public void setex(final String key, final long seconds, final String value) {
		setex(serializer.serialize(key), seconds, serializer.serialize(value));
	}
	
	public Boolean exists(final byte[] key) {
		return executeCommand((connection, objects)-> {
			return connection.exists(key);		
		});	
	}
	
	public Boolean exists(final String key) {
		return exists(serializer.serialize(key));
	}
	
	public byte[] hget(final byte[] key, final byte[] field) {
		return executeCommand((connection, objects)-> {
			return connection.hGet(key, field);		
		});	
	}
	
	public String hget(final String key, final String field) {
		byte[] rst = hget(serializer.serialize(key), serializer.serialize(field));
		return serializer.deserialize(rst);
	}
	
	public Map<byte[], byte[]> hgetAll(final byte[] key) {
		return executeCommand((connection, objects)-> {
			return connection.hGetAll(key);		
		});	
	}
	
	public Map<String, String> hgetAll(final String key) {
		Map<byte[], byte[]> bmap = hgetAll(serializer.serialize(key));
		Map<String, String> smap = new HashMap<String, String>();
		// A null reply from hgetAll yields an empty map, so this overload never returns null.
		if(bmap != null) {
			for(Map.Entry<byte[], byte[]> entry : bmap.entrySet()) {
				smap.put(serializer.deserialize(entry.getKey()), serializer.deserialize(entry.getValue()));
			}
		}
		return smap;
	}
	
	public Boolean hset(final byte[] key, final byte[] field, final byte[] value) {
		return executeCommand((connection, objects)-> {
			return connection.hSet(key, field, value);		
		});	
	}
	
	public Boolean hset(final String key, final String field, final String value) {
		return hset(serializer.serialize(key), serializer.serialize(field), serializer.serialize(value));
	}
	
	/**
	 * Keeps the connection in subscribedConnections for as long as connection.subscribe runs and
	 * removes it in finally, so an error or an ended subscription does not leave it there;
	 * executeCommand then closes it.
	 */
	public void subscribe(final MessageListener listener, final byte[]... channels) {
		executeCommand((connection, objects)-> {
			subscribedConnections.add(connection);
			try {
				connection.subscribe(listener, channels);
			} finally {
				subscribedConnections.remove(connection);
			}
			return null;			
		});
	}
	
	/**
	 * Takes the String-pattern listener type and turns each channel name into bytes before
	 * subscribing.
	 */
	public void subscribe(final AbstractMessageListener listener, final String... channels) {
		byte[][] bchannels = new byte[channels.length][];
		for(int i = 0; i < channels.length; i++) {
			bchannels[i] = serializer.serialize(channels[i]);
		}
		subscribe(listener, bchannels);
	}
	
	public void unsubscribe(final byte[]... channels) {
		// Reaches the connections that subscribe is blocked on. With no subscription running, the
		// call does nothing.
		for(RedisConnection connection : subscribedConnections) {
			// getSubscription gives null when the connection is not subscribed, so those
			// connections are skipped.
			Subscription sub = connection.getSubscription();
			if(sub != null) {
				sub.unsubscribe(channels);
			}
		}
	}
	
	public void unsubscribe(final String... channels) {
		byte[][] bchannels = new byte[channels.length][];
		for(int i = 0; i < channels.length; i++) {
			bchannels[i] = serializer.serialize(channels[i]);
		}
		unsubscribe(bchannels);
	}
	
	/**
	 * Adds or rescores one member; the result is true only when the member was new.
	 */
	public Boolean zAdd(final String key, double score, final String value) {
		byte[] keyByte = serializer.serialize(key);
		byte[] valueByte = serializer.serialize(value);
		return executeCommand((connection, objects)-> {
			return connection.zAdd(keyByte, score, valueByte);		
		});	
	}
	/**
	 * Removes by score range: every member with a score between min and max goes, and the count
	 * removed is returned.
	 */
	public Long zRem(final String key, double min, double max) {
		byte[] keyByte = serializer.serialize(key);
		return executeCommand((connection, objects)-> {
			return connection.zRemRangeByScore(keyByte, min, max);		
		});	
	}
	/**
	 * Adds several scored members in one call and returns how many of them were new.
	 */
	public Long zAdd(final String key, Set<RedisZSetCommands.Tuple> tupleSet) {
		byte[] keyByte = serializer.serialize(key);
		return executeCommand((connection, objects)-> {
			return connection.zAdd(keyByte, tupleSet);		
		});	
	}
	
	/**
	 * start and end are rank indexes as Redis takes them, so 0 and -1 cover the whole set. Members
	 * are copied into a HashSet, so the score order Redis returns is not kept, and a null reply
	 * gives an empty set.
	 */
	public  Set<String>  zRange(final String key, long start, long end) {
		byte[] keyByte = serializer.serialize(key);
		Set<byte[]> set = executeCommand((connection, objects)-> {
			return connection.zRange(keyByte, start, end);
		});
		Set<String> strSet = new HashSet<String>();
		if(set != null) {
			Iterator<byte[]> it = set.iterator();
			while (it.hasNext()) {
				strSet.add(serializer.deserialize(it.next()));
			}
		}
		return strSet;
	}

	/**
	 * Same decoding as zRange, over members whose score is between min and max.
	 */
	public Set<String> zRangeByScore(final String key,  double min, double max) {
		byte[] keyByte = serializer.serialize(key);
		Set<byte[]> set = executeCommand((connection, objects)-> {
			return connection.zRangeByScore(keyByte, min, max);
		});
		Set<String> strSet = new HashSet<String>();
		if(set != null) {
			Iterator<byte[]> it = set.iterator();
			while (it.hasNext()) {
				strSet.add(serializer.deserialize(it.next()));
			}
		}
		return strSet;
	}
	/**
	 * Counts members with scores between min and max without fetching them.
	 */
	public Long zCount(final String key, final double min, final double max) {
		byte[] keyByte = serializer.serialize(key);
		return executeCommand((connection, objects)-> {
			return connection.zCount(keyByte, min, max);
		});
	}

	/**
	 * Number of members in the sorted set; Redis gives 0 for a missing key.
	 */
	public Long zCard(final String key) {
		byte[] keyByte = serializer.serialize(key);
		return executeCommand((connection, objects)-> {
			return connection.zCard(keyByte);
		});
	}

	/**
	 * 调用redis服务端执行命令，执行cmd，在executeable中执行redis逻辑命令。
	 * 
	 * @param executeable 执行命令，做实际的逻辑。
	 * @param objects 外部传参，没有可不传
	 * @return 执行结果，T的类型由executeable的返回值确定。
	 */
	public <T> T executeCommand(Executeable<T> executeable, Object... objects) {
		// getRedisConnection throws the factory's error after three failed attempts, so the command
		// never gets a null connection.
		RedisConnection connection = getRedisConnection();
		// The connection is closed in finally, so it is released even when the lambda throws.
		try {
			return executeable.cmd(connection, objects);
		} finally {
			if(connection != null) connection.close();			
		}
	}
	
	/**
	 * Tries the factory up to three times with no pause between tries, then throws the last error.
	 */
	protected RedisConnection getRedisConnection() {
		// Example: failures on tries one and two print their stack traces and loop again; the
		// third failure is rethrown to the caller unchanged.
		int errorCount = 0;
		while(errorCount < 3) {
			try {
				return redisConnectionFactory.getConnection();
			}catch(Exception e) {
				errorCount ++;
				if(errorCount >= 3) throw e;
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 可执行接口
	 *
	 * @param <T>
	 */
	public interface Executeable<T> {
		/**
		 * 执行命令，做实际的逻辑。
		 * 
		 * @param connection 命令执行在redis的客户端连接
		 * @param objects 用于外部传参
		 * @return 返回执行结果，泛型T由次返回结果的类型确定。
		 */
		T cmd(RedisConnection connection, Object... objects);
	}
	
	/**
	 * 定时发送个get命令包检测redis连接。
	 */
	void detect() {
		// Sleeps first, so the first check runs 120000 ms (two minutes) after start; each check is
		// a plain GET that opens and closes a connection through executeCommand.
		Thread detectThread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(120000);
					get("REDIS-DETECT");
					log.info("redis detect at: " + new Date());
				} catch (Exception e) {
					// Only an InterruptedException ends the loop; Redis errors are logged and the
					// next check still runs.
					if(e instanceof InterruptedException) {
						log.info("detect thread interrupted");
						break;
					}
					log.error("detect redis error:", e);
				}
			}
		});
		// Daemon, so this endless loop does not keep the JVM from exiting.
		detectThread.setDaemon(true);
		detectThread.start();
	}
}
