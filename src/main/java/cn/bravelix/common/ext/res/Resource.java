package cn.bravelix.common.ext.res;

/**
 * A resource that is taken with get and handed back with close.
 *
 * @param <R> resource type
 */
public interface Resource<R> {
	R get();

	void close(R resource);
}
