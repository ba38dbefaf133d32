/*
 * Adapts Spring's byte-based MessageListener callback to one with a String pattern: the pattern
 * bytes are decoded with the shared string serializer and the message is passed on unchanged, so
 * subclasses implement only the String overload.
 */
package cn.bravelix.redis.springboot;

import cn.bravelix.redis.springboot.serial.SerializerUtil;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * redis消息监听者的虚类，实现了onMessage方法，子类只需要实现onMessage(Message message, String pattern)即可。
 */
public abstract class AbstractMessageListener implements MessageListener {
	
	public void onMessage(Message message, byte[] pattern) {
		RedisSerializer<String> serializer = SerializerUtil.getStringRedisSerializer();
		String strPattern = serializer.deserialize(pattern);
		onMessage(message, strPattern);
	}

	public abstract void onMessage(Message message, String pattern) ;

}
