/*
 * Declares a key-locked executor: work, given as an IAction plus key or as an ILockable carrying
 * its key, runs only while that key's lock is held.
 */
package cn.bravelix.redis.springboot.lock;

/**
 * 分布式锁，传一个可执行lockable，执行器将以锁定key对其执行操作。
 */
public interface DistributedLock {
	
	/**
	 * 英文：Operartion/Func。
	 * 函数式的操作/方法，传入操作传出结果。
	 *
	 * @param <T>
	 */
	interface IAction<T> {
		T atomicAction();
		
	}
	
	interface ILockable<T> {
		/**
		 * 获取所的key，同业务相关。
		 * 
		 * @return
		 */
		String getKey();
		
		/**
		 * 在进程包含的真正执行的操作
		 * 
		 * @return
		 */
		T execute();
	}
	
	<T> T exe(String key, IAction<T> action);
	
	<T> T exe(ILockable<T> lockable);
	

}
