/*
 * Runs a caller's work under a lock on a key, leaving lock and unlock to subclasses: exe tries
 * lock once plus up to lockRetryCount retries, runs the work only if one succeeds, and always
 * unlocks in finally.
 */
package cn.bravelix.redis.springboot.lock;

public abstract class AbstractDistributedLockImpl implements DistributedLock {
	
	private int lockRetryCount = 1;
	
	/**
	 * 加锁重试的次数，默认是1次.  
	 * @param lockRetryCount
	 */
	public void setLockRetryCount(int lockRetryCount) {
		this.lockRetryCount = lockRetryCount;
	}
	
	public  <T> T exe(final String key, final IAction<T> action) {
		ILockable<T> lockable = new ILockable<T>() {
			
			@Override
			public String getKey() {
				return key;
			}
			
			@Override
			public T execute() {
				return action == null ? null : action.atomicAction();
			}
		};
		return exe(lockable);
	};
	
	public  <T> T exe(final ILockable<T> lockable) {		
		String key = lockable.getKey();
		boolean locked = lock(key);
		int count = 0;
		// With the default of 1 that is two attempts in all; a zero or negative count means a
		// single attempt.
		while(!locked && count < lockRetryCount) {
			locked = lock(key);
			count ++;
		}
		if(locked) {
			try {
				return lockable.execute();
			}finally {
				unlock(key);
			}
		}else {
			//注意，这里直接抛出异常，丢弃请求。
			throw new RuntimeException("该操作无法完成，已被锁定，请稍后操作。");
		}
	};
	
	public abstract boolean lock(String key);
	
	public abstract void unlock(String key);

}
