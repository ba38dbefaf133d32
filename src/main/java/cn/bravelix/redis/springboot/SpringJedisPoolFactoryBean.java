/*
 * A Spring factory that builds one shared Jedis pool from a server string and an optional pool
 * config, on the first getObject call. A single "host:port" entry gives a plain JedisPool. A comma
 * list gives a sentinel pool, where the first item is the master name and the rest are sentinel
 * addresses.
 */
package cn.bravelix.redis.springboot;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.FactoryBean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Pool;

public class SpringJedisPoolFactoryBean implements FactoryBean<Pool<Jedis>> {
	private Pool<Jedis> pool = null;
	private GenericObjectPoolConfig poolConfig;
	private String server;
	
	public void setPoolConfig(GenericObjectPoolConfig poolConfig) {
		this.poolConfig = poolConfig;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public Pool<Jedis> getObject() throws Exception {
		if (null == this.pool) {
			synchronized(this) {
				// Checked again inside the lock so that two threads racing on the first call build
				// only one pool.
				if (null == this.pool) {
					this.pool = createPool();
				}
			}
		}
		return this.pool;
	}
	
	private Pool<Jedis> createPool() {
		// Default settings are used when no pool config was supplied.
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		if (null != this.poolConfig) {
			config = this.poolConfig;
		}

		if (null != this.server) {
			// For example, "mymaster,host1:26379,host2:26379" splits into three items: the name
			// mymaster and two sentinels.
			String[] splits = this.server.split(",");
			if (splits.length == 1) {
				String[] subs = splits[0].split(":");
				// The entry must split into exactly host and port; otherwise control falls through
				// to the exception.
				if (subs.length == 2) {
					return new JedisPool(config, subs[0], Integer.parseInt(subs[1]));
				}
			} else if (splits.length > 1) {
				String name = splits[0];
				Set<String> sentinels = new HashSet<>();
				for(int i = 1; i < splits.length; i++) {
					// The set collapses duplicate sentinel addresses.
					sentinels.add(splits[i]);
				}
				return new JedisSentinelPool(name, sentinels, config);
			}
		}
		
		// Reached for a null server, a string with no entries, or a single entry that is not
		// exactly host:port.
		throw new RuntimeException("server配置不正确。\n配置形式1: redis_ip:redis_port、\n配置方式2: mastername,sentinel1_ip:sentinel1_port,sentinel2_ip:sentinel2_port,...");
	}
	
	@Override
	public Class<?> getObjectType() {
		return Pool.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
