/*
 * Sleeps for the given milliseconds, ignoring any exception, interruption included.
 */
package sune.test.matrix;

public class Utils {

	public static final void sleep(long millis) {
		try { Thread.sleep(millis); } catch(Exception e) { }
	}
	
}
