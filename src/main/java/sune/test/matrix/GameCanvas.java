/*
 * Canvas that runs its own frame loop on a separate thread. Each pass calls begin on an
 * FPSLimiter, runs update with its delta and wait time, asks for a redraw, then sleeps for the
 * time end returns. Redraws are posted to the JavaFX thread, where the background is filled before
 * draw paints. Subclasses override update and draw; update0 and draw0 share the canvas lock, so an
 * update and a draw never overlap.
 */
package sune.test.matrix;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class GameCanvas extends Canvas {

	// FIELDS
	protected GraphicsContext gc;
	protected double width;
	protected double height;
	
	private volatile boolean running;
	private FPSLimiter limiter;
	private Thread thread;
	private Runnable runnable = () -> {
		while(running && !Thread.currentThread().isInterrupted()) {
			limiter.begin();
			try {
				update0(limiter.getDelta(), limiter.getWaitTime());
				redraw();
			} catch(Exception e) { }
			Utils.sleep(limiter.end());
		}
	};
	private Color backColor = Color.BLACK;
	
	// METHODS
	
	public void setBackgroundColor(Color color) {
		backColor = color;
	}
	
	public GameCanvas(int fps) {
		this.gc = getGraphicsContext2D();
		this.limiter = new FPSLimiter(fps);
	}
	
	// START
	public void start() {
		running = true;
		if(thread == null) {
			(thread = new Thread(runnable)).start();
		}
	}
	// STOP
	public void stop() {
		// Expects a prior start; nulling the thread lets a later start make a new one.
		running = false; thread.interrupt(); thread = null;
	}
	
	public void resize(double width, double height) {
		this.width = width;
		this.height = height;
		setWidth(width); setHeight(height);
	}
	
	// updating
	synchronized void update0(double delta, double waitTime) {
		this.update(delta, waitTime);
	}
	void update(double delta, double waitTime) { }
	
	// drawing
	public void redraw() {
		if(!Platform.isFxApplicationThread())
			Platform.runLater(() -> redraw());
		else {
			draw0();
		}
	}
	
	synchronized void draw0() {
		// BG
		gc.setFill(backColor);
		gc.fillRect(0d, 0d, width, height);
		
		// RENDER
		draw(gc);
	}
	void draw(GraphicsContext gc) { }
	
	// GETTERS/SETTERS
	public double getCanvasWidth() { return width; }
	public double getCanvasHeight() { return height; }
	
	public int getFPS() { return limiter.getFPS(); }
	
}
