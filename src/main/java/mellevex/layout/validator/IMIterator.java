/*
 * Abstract iterator type whose single member returns its parent iterator.
 */
package mellevex.layout.validator;

public abstract class IMIterator {

	public abstract IMIterator getParent();

}
