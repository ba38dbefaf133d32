/*
 * Routes text pub/sub messages to per-channel handlers kept in a map. The map also supplies the
 * channel names that BaseRedisCommand.subscribe passes to Redis, so it must be set before
 * subscribing.
 */
package cn.bravelix.redis.springboot;

import java.util.Map;

import redis.clients.jedis.JedisPubSub;

public class RedisPubSub extends JedisPubSub {
	private Map<String, SubscribeMessageHandler<String>> channelsWithHandlers;

	public Map<String, SubscribeMessageHandler<String>> getChannelsWithHandlers() {
		return channelsWithHandlers;
	}

	public void setChannelsWithHandlers(Map<String, SubscribeMessageHandler<String>> channelsWithHandlers) {
		this.channelsWithHandlers = channelsWithHandlers;
	}
	
	public RedisPubSub() {
		
	}
	
	public RedisPubSub(Map<String, SubscribeMessageHandler<String>> channelsWithHandlers) {
		this.channelsWithHandlers = channelsWithHandlers;
	}

	@Override
	public void onMessage(String channel, String message) {
		// String keys compare by content, so a plain map lookup finds the handler without the loop
		// the byte[] version needs.
		this.channelsWithHandlers.get(channel).handle(message);
	}
	
	public String[] getChannels() {
		String[] channels = new String[channelsWithHandlers.size()];
		channelsWithHandlers.keySet().toArray(channels);
		return channels;
	}
	
}
