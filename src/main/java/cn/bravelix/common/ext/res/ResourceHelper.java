package cn.bravelix.common.ext.res;

public class ResourceHelper {

	/**
	 * Takes a resource, runs the block on it and always hands it back, also when the block throws.
	 * A checked exception comes out wrapped in a RuntimeException.
	 */
	public static <R, T> T using(Resource<R> resource, ResourceBlock<R, T> block) {
		R r = resource.get();
		try {
			return block.apply(r);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			resource.close(r);
		}
	}
}
