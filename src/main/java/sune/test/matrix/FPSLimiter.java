/*
 * Paces a frame loop. begin() measures the time since the previous begin, turns it into a delta
 * against the target frame time and counts frames per second. end() then waits until that target
 * time has passed since begin, yielding each pass and also sleeping 1 ms unless precise. Both rely
 * on lastLoopTime, so calls alternate begin, end.
 */
package sune.test.matrix;

public class FPSLimiter {
	
	// FIELDS
	private final int TARGET_FPS;
	private final long OPTIMAL_TIME;
	
	private long lastLoopTime;
	private long lastFpsTime;
	
	private int tempFPS;
	private int fps;
	private boolean noLimit;
	private boolean precision;
	private double delta = 1.0;
	private double waitTime;
	
	// CONSTRUCTORS
	public FPSLimiter() { this(-1, false); }
	public FPSLimiter(int fps) { this(fps, false); }
	public FPSLimiter(int fps, boolean precision) {
		this.TARGET_FPS = fps;
		this.OPTIMAL_TIME = (long) (1e9 / TARGET_FPS);
		this.lastLoopTime = System.nanoTime();
		this.noLimit = fps == -1;
		this.precision = precision;
	}
	// METHODS
	public void begin() {
		long now = System.nanoTime();
		long updateLength = now - lastLoopTime;
		lastLoopTime = now;
		lastFpsTime += updateLength;
		
		// Ratio of the actual to the target frame time: at 60 FPS the target is 16,666,666 ns, so
		// a 33,333,333 ns frame gives about 2.0.
		delta = (double) updateLength / OPTIMAL_TIME;
		
		tempFPS++;

		if (lastFpsTime >= 1e9) {
			fps = tempFPS;
			lastFpsTime = 0;
			tempFPS = 0;
		}
	}
	public int end() {
		int time = 0;
		if(!noLimit) { // Limited FPS
			double now = System.nanoTime();
			while(now - lastLoopTime <= OPTIMAL_TIME) {
				// Less CPU
				Thread.yield();
				
				// 1k max sync/sec, less CPU usage
				if(!precision)
					Utils.sleep(1);
				
				now = System.nanoTime();
			}
			time = (int) ((lastLoopTime - System.nanoTime() + OPTIMAL_TIME) / 1e6);
		}
		waitTime = (System.nanoTime() - lastLoopTime) / 1e6;
		return time;
	}
	// GETTERS
	public int getFPS() { return fps; }
	public double getDelta() { return delta; }
	public double getWaitTime() { return waitTime; }
	
}
