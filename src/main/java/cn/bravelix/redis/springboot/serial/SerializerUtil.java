/*
 * Hands out Spring Data Redis serializers that convert strings to and from bytes.
 */
package cn.bravelix.redis.springboot.serial;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class SerializerUtil {

	
	/**
	 * Each call builds a new instance; the no-arg serializer uses UTF-8.
	 */
	public static RedisSerializer<String> getStringRedisSerializer() {
		return new StringRedisSerializer();
	}
}
