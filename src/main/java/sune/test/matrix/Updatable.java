/*
 * Something advanced once per frame with delta and wait time.
 */
package sune.test.matrix;

public interface Updatable {

	public default void update(double delta, double waitTime) { }
	
}
