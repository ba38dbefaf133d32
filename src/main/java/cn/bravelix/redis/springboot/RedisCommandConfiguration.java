/*
 * Registers two separate chains of Redis beans. RedisCommand sits on Spring Boot's
 * RedisConnectionFactory, and the distributed lock sends its commands through that RedisCommand. A
 * Jedis pool is built from the redis.server property and feeds BaseRedisCommand. Both command
 * beans can serve the same server, as the tests show.
 */
package cn.bravelix.redis.springboot;

import cn.bravelix.redis.springboot.lock.RedisDistributedLockImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * Spring Boot auto-configuration: RedisCommand and the lock on Boot's RedisConnectionFactory,
 * BaseRedisCommand on the Jedis pool of the redis.server setting.
 */
@Configuration
public class RedisCommandConfiguration {

	@Bean
	public RedisCommand redisCommand(RedisConnectionFactory redisConnectionFactory) {
		RedisCommand redisCommand = new RedisCommand();
		redisCommand.setRedisConnectionFactory(redisConnectionFactory);
		// detect is started before the bean is returned; the tests afterwards expect a live thread
		// that is inside a RedisCommand method whose name contains "detect".
		redisCommand.detect();
		return redisCommand;
	}

	@Bean
	public RedisDistributedLockImpl redisDistributedLock(RedisCommand redisCommand) {
		RedisDistributedLockImpl lock = new RedisDistributedLockImpl();
		lock.setRedisCommand(redisCommand);
		return lock;
	}

	/**
	 * redis.server: "redis_ip:redis_port" or "mastername,sentinel1_ip:sentinel1_port,...".
	 */
	@Bean
	public SpringJedisPoolFactoryBean jedisPool(@Value("${redis.server:localhost:6379}") String server) {
		// Spring injects the pool this factory bean produces wherever Pool<Jedis> is asked for, as
		// baseRedisCommand below does, not the factory bean itself.
		SpringJedisPoolFactoryBean factoryBean = new SpringJedisPoolFactoryBean();
		factoryBean.setServer(server);
		return factoryBean;
	}

	@Bean
	public BaseRedisCommand baseRedisCommand(Pool<Jedis> pool) {
		BaseRedisCommand baseRedisCommand = new BaseRedisCommand();
		// Every BaseRedisCommand call takes its Jedis from this pool through the JedisPoolResource
		// adapter.
		baseRedisCommand.setRedisResource(new JedisPoolResource(pool));
		return baseRedisCommand;
	}
}
