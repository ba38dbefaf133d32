/*
 * Starts the Spring Boot context, takes RedisCommand, BaseRedisCommand and the DistributedLock
 * from it, and runs a few commands with each before the context is closed.
 */
package cn.bravelix.redis.example;

import cn.bravelix.redis.springboot.BaseRedisCommand;
import cn.bravelix.redis.springboot.RedisCommand;
import cn.bravelix.redis.springboot.lock.DistributedLock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example application: takes the library's beans from the context and uses a few of them.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		// try-with-resources closes the context, and with it the beans it manages, even when a
		// command throws.
		try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
			RedisCommand redisCommand = context.getBean(RedisCommand.class);
			BaseRedisCommand baseRedisCommand = context.getBean(BaseRedisCommand.class);
			// Looked up by interface, so RedisDistributedLockImpl must be the only bean that
			// implements DistributedLock, or getBean fails.
			DistributedLock lock = context.getBean(DistributedLock.class);

			redisCommand.set("example:a", "set through RedisCommand");
			System.out.println("RedisCommand get: " + redisCommand.get("example:a"));
			baseRedisCommand.set("example:b", "set through BaseRedisCommand");
			System.out.println("BaseRedisCommand get: " + baseRedisCommand.get("example:b"));
			// exe runs the lambda while the lock key is held, so this prints true.
			System.out.println("under the lock: " + lock.exe("example:lock", () -> redisCommand.exists("example:lock")));
			// Redis replies with the number of subscribers that received the message, which is 0
			// when nothing listens on the channel.
			System.out.println("publish receivers: " + baseRedisCommand.publish("example:channel", "hello"));
			redisCommand.del("example:a", "example:b");
		}
	}
}
