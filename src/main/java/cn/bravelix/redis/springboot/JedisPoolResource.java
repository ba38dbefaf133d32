/*
 * Adapts a Jedis Pool to Resource: get borrows a connection from the pool, and close calls
 * Jedis.close, which returns a pooled connection.
 */
package cn.bravelix.redis.springboot;

import cn.bravelix.common.ext.res.Resource;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

public class JedisPoolResource implements Resource<Jedis> {
	private Pool<Jedis> pool;
	
	public JedisPoolResource(Pool<Jedis> pool) {
		this.pool = pool;
	}
	
	@Override
	public Jedis get() {
		return this.pool.getResource();
	}

	@Override
	public void close(Jedis resource) {
		resource.close();
	}

}
