package cn.bravelix.common.ext.res;

/**
 * The work done with a resource taken by ResourceHelper.using.
 *
 * @param <R> resource type
 * @param <T> result type
 */
public interface ResourceBlock<R, T> {
	T apply(R resource) throws Exception;
}
