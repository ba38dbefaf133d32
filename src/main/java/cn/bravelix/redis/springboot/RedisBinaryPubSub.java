/*
 * Routes binary pub/sub messages to per-channel handlers kept in one map. The same map supplies
 * the channels to subscribe to (getChannels) and chooses the handler for each message (onMessage),
 * so it must be set by the constructor or the setter first.
 */
package cn.bravelix.redis.springboot;

import java.util.Arrays;
import java.util.Map;

import redis.clients.jedis.BinaryJedisPubSub;

public class RedisBinaryPubSub extends BinaryJedisPubSub {
	private Map<byte[], SubscribeMessageHandler<byte[]>> channelsWithHandlers;

	public Map<byte[], SubscribeMessageHandler<byte[]>> getChannelsWithHandlers() {
		return channelsWithHandlers;
	}

	public void setChannelsWithHandlers(Map<byte[], SubscribeMessageHandler<byte[]>> channelsWithHandlers) {
		this.channelsWithHandlers = channelsWithHandlers;
	}
	
	public RedisBinaryPubSub() {
		
	}
	
	public RedisBinaryPubSub(Map<byte[], SubscribeMessageHandler<byte[]>> channelsWithHandlers) {
		this.channelsWithHandlers = channelsWithHandlers;
	}

	@Override
	public void onMessage(byte[] channel, byte[] message) {
		// byte[] keys are compared by identity, so match the channel by content
		for (Map.Entry<byte[], SubscribeMessageHandler<byte[]>> entry : this.channelsWithHandlers.entrySet()) {
			// A message whose channel has no entry is dropped, and only the first matching entry's
			// handler runs.
			if (Arrays.equals(entry.getKey(), channel)) {
				entry.getValue().handle(message);
				return;
			}
		}
	}
	
	public byte[][] getChannels() {
		// The array is sized to the map, so toArray fills it in place.
		byte[][] channels = new byte[channelsWithHandlers.size()][];
		channelsWithHandlers.keySet().toArray(channels);
		return channels;
	}
	
}
