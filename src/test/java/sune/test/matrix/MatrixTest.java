/*
 * Exercises the Matrix rain canvas, its Window and FPSLimiter through a live JavaFX toolkit that
 * is started once for the class. Test code runs on the JUnit thread and hands each scene change to
 * the FX thread through fx. It then polls with waitFor, usually over shows, which snapshots the
 * canvas and tests its pixels with the colour predicates. Private state such as the column array
 * and trail entries is read by reflection through read. After each test the stage is closed, the
 * matrix stopped, and loopThreads must fall to zero so no loop thread carries into the next test.
 */
package sune.test.matrix;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MatrixTest {
	
	// FIELDS
	private static final Predicate<Color> GREEN = c -> c.getGreen() > 0.05 && c.getRed() < c.getGreen() / 2 && c.getBlue() < c.getGreen() / 2;
	/**
	 * Strong blue with almost no red or green; highlighted uses it to find the characters drawn in
	 * a highlighted column.
	 */
	private static final Predicate<Color> BLUE_TEXT = c -> c.getBlue() > 0.3 && c.getRed() < 0.1 && c.getGreen() < 0.1;
	/**
	 * Any trace of blue; highlighted expects more than 90% of a column's pixels to pass it.
	 */
	private static final Predicate<Color> BLUE = c -> c.getBlue() > 0.01;
	/**
	 * All three channels above half, which is how the FPS overlay text is recognised.
	 */
	private static final Predicate<Color> WHITE = c -> c.getRed() > 0.5 && c.getGreen() > 0.5 && c.getBlue() > 0.5;
	
	private Window window;
	private Stage stage;
	private BorderPane pane;
	private Matrix matrix;
	
	// SETUP
	@BeforeAll
	static void startToolkit() {
		// Keeps the toolkit running when a test closes its last stage, so later tests can open new
		// ones.
		Platform.setImplicitExit(false);
		// Platform.startup may only be called once per JVM, which is why this runs in a static
		// BeforeAll.
		Platform.startup(() -> { });
	}
	
	@AfterEach
	void stopLoops() throws Exception {
		// Tests that stop the matrix themselves set it to null so this step is skipped.
		if(matrix != null) fx(() -> { if(stage != null) stage.close(); matrix.stop(); return null; });
		// The loop thread can end after stop returns, so this polls rather than asserting at once.
		waitFor(() -> loopThreads() == 0, "loop thread ended");
	}
	
	private void startWindow() throws Exception {
		window = new Window();
		// Window.start must run on the FX thread; the stage built there is handed back to the test
		// thread.
		stage = fx(() -> { Stage s = new Stage(); window.start(s); return s; });
		// The casts require Window to put a Matrix at the centre of a BorderPane root, or they
		// throw ClassCastException.
		pane = (BorderPane) stage.getScene().getRoot();
		matrix = (Matrix) pane.getCenter();
	}
	
	// JOBS
	@Test
	void startShowsGreenRainInEveryColumn() throws Exception {
		startWindow();
		assertEquals("Matrix Test", stage.getTitle());
		assertTrue(stage.isResizable());
		// Size is polled because layout settles on later pulses.
		waitFor(() -> matrix.getWidth() == 600 && matrix.getHeight() == 400, "600x400 canvas");
		// 600 px in 10 px strips gives 60 columns, and each one must hold a green pixel.
		waitFor(shows(MatrixTest::fillsColumns), "60 green columns");
		int[] first = pixels(snapshot());
		// Raw ARGB arrays are compared, so any changed pixel counts as movement.
		waitFor(shows(i -> !Arrays.equals(first, pixels(i))), "the rain moves");
	}
	
	@Test
	void canvasFollowsThePaneUntilLetGo() throws Exception {
		startWindow();
		fx(() -> { stage.setWidth(805); return null; });
		// ceil(805 / 10) = 81 columns: the last, 5 px wide, is filled too.
		waitFor(() -> pane.getWidth() == 805 && matrix.getWidth() == 805, "canvas resized");
		waitFor(shows(MatrixTest::fillsColumns), "81 columns on 805 px");
		// With auto-resize cleared, the later pane resize and refresh must leave the canvas at
		// 805.
		fx(() -> { matrix.setAutoResize(null); stage.setWidth(700); return null; });
		waitFor(() -> pane.getWidth() == 700, "pane resized");
		fx(() -> { matrix.refresh(); return null; });
		assertEquals(805, matrix.getWidth());
	}
	
	@Test
	void stopEndsTheLoopThread() throws Exception {
		startWindow();
		// Exactly one loop thread must run while the window is open.
		waitFor(() -> loopThreads() == 1, "loop thread started");
		fx(() -> { stage.close(); window.stop(); return null; });
		// Cleared so stopLoops does not stop the matrix a second time.
		matrix = null;
		waitFor(() -> loopThreads() == 0, "loop thread ended");
	}
	
	@Test
	void secondStartKeepsOneThreadAtTheTargetRate() throws Exception {
		startWindow();
		matrix.start();
		// getFPS stays 0 until a whole second has been counted, so this wait ensures a real
		// reading before the rate bound is checked.
		waitFor(() -> matrix.getFPS() > 0, "a whole second counted");
		assertEquals(1, loopThreads());
		assertTrue(matrix.getFPS() <= 6, "fps " + matrix.getFPS());
	}
	
	@Test
	void fpsOverlayIsWhiteAtTheTopLeft() throws Exception {
		startWindow();
		matrix.setShowFPS(true);
		// White must appear only in the leftmost 80 px; a single white pixel further right fails
		// the check.
		waitFor(shows(i -> matrix.getFPS() > 0 && count(i, 0, 80, WHITE) > 20 && count(i, 80, 600, WHITE) == 0), "white FPS text");
	}
	
	@Test
	void highlightFollowsThePointerAndClearsOnExit() throws Exception {
		startWindow();
		matrix.setHighlight(true);
		// x = 105 falls in column 10 (105 / 10 rounded down); y is always 50.
		mouse(MouseEvent.MOUSE_MOVED, 105);
		waitFor(shows(i -> highlighted(i, 100) && !highlighted(i, 200)), "column 10 highlighted");
		mouse(MouseEvent.MOUSE_MOVED, 205);
		waitFor(shows(i -> highlighted(i, 200) && !highlighted(i, 100)), "column 20 highlighted");
		// Column 50 lies past the 30 columns made after the shrink.
		mouse(MouseEvent.MOUSE_MOVED, 505);
		fx(() -> { stage.setWidth(300); return null; });
		waitFor(() -> matrix.getWidth() == 300, "canvas shrunk");
		// Highlighting must work again once the pointer is over a column that still exists.
		mouse(MouseEvent.MOUSE_MOVED, 105);
		waitFor(shows(i -> highlighted(i, 100)), "column 10 highlighted after the shrink");
		// x is ignored for an exit; afterwards no pixel across 600 px may hold any blue.
		mouse(MouseEvent.MOUSE_EXITED, -1);
		waitFor(shows(i -> count(i, 0, 600, BLUE) == 0), "highlight cleared");
	}
	
	@Test
	void lookSettingsApplyWhileRunning() throws Exception {
		matrix = new Matrix(600d, 400d, 50);
		// A Scene is built on the FX thread so the canvas has one to render into, without using
		// Window.
		fx(() -> { new Scene(new BorderPane(matrix)); matrix.setOptimized(true); return null; });
		matrix.start();
		// Fixed sleeps let the loop run frames before and between the setting changes.
		Thread.sleep(500);
		fx(() -> { matrix.setBackgroundColor(Color.NAVY); matrix.setMatrixFont(new Font(20d)); return null; });
		// A 20 px font over 600 px gives 600 / 20 = 30 columns, so changing the font rebuilds the
		// column array.
		assertEquals(30, ((Object[]) read(matrix, "chars")).length);
		fx(() -> { matrix.setMaxPath(2); return null; });
		// The first column's trail is cut to 2 entries as soon as the max path shrinks.
		assertEquals(2, ((Object[]) read(((Object[]) read(matrix, "chars"))[0], "path")).length);
		// The columns have made their cycles of 10. One still updated after the factor changes keeps its own.
		Thread.sleep(500);
		Updatable old = (Updatable) ((Object[]) read(matrix, "chars"))[0];
		fx(() -> { matrix.setOptimizeFactor(20); return null; });
		// The held column is updated by hand on the test thread, twenty times with delta 1.
		for(int i = 0; i < 20; i++) old.update(1d, 0d);
		Thread.sleep(1000);
		// A column read after the change holds 20 characters, the new factor.
		assertEquals(20, ((char[]) read(((Object[]) read(matrix, "chars"))[0], "chars")).length);
		Image after = snapshot();
		// More than half of the 240000 pixels must be exactly the navy background.
		assertTrue(count(after, 0, 600, c -> c.equals(Color.NAVY)) > 600 * 400 / 2);
		waitFor(shows(i -> !Arrays.equals(pixels(after), pixels(i))), "the rain still moves");
	}
	
	// RULES
	@Test
	void limiterHoldsALoopToItsTargetAndCountsAWholeSecond() {
		FPSLimiter limiter = new FPSLimiter(20);
		int frames = 0;
		// Ends once a whole second has been counted, with 1000 frames as a guard against a limiter
		// that never reports.
		while(limiter.getFPS() == 0 && frames < 1000) {
			limiter.begin();
			frames++;
			Utils.sleep(limiter.end());
		}
		// The first frame is counted at once, so a whole second holds at most target + 1 frames.
		assertTrue(frames <= 21, frames + " frames");
		// The reported rate equals the frames run, since the loop quits at the first nonzero
		// reading.
		assertEquals(frames, limiter.getFPS());
		// At a target of 20 the per-frame wait is 1000 / 20 = 50 ms.
		assertTrue(limiter.getDelta() >= 1d && limiter.getWaitTime() >= 50d);
	}
	
	@Test
	void trailEntriesFadeByTheFactorOnEveryUpdate() throws Exception {
		// With 10 px columns, a 10 px wide canvas has one column, so index 0 is the only trail.
		Matrix m = new Matrix(10d, 400d, 5);
		m.setMaxPath(3);
		m.setOpacityFactor(0.5);
		for(int i = 0; i < 3; i++) m.update(1d, 0d);
		Object[] path = (Object[]) read(((Object[]) read(m, "chars"))[0], "path");
		double[] opacities = new double[path.length];
		for(int i = 0; i < path.length; i++) opacities[i] = ((Color) read(path[i], "color")).getOpacity();
		// Sorted so trail order does not matter; each older entry is halved once more: 0.5, 0.25,
		// 0.125.
		Arrays.sort(opacities);
		assertArrayEquals(new double[] { 0.125, 0.25, 0.5 }, opacities, 1e-6);
	}
	
	// HELPERS
	private static <T> T fx(Callable<T> task) throws Exception {
		// FutureTask lets the test thread block for the result and rethrows FX-thread exceptions
		// as ExecutionException; the 10 s limit turns a stuck FX thread into a TimeoutException.
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}
	
	private static void waitFor(BooleanSupplier condition, String what) throws Exception {
		// Polls every 100 ms for up to 15 s, then fails with the given description.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		while(!condition.getAsBoolean()) {
			if(System.nanoTime() > deadline) fail("timed out waiting for: " + what);
			Thread.sleep(100);
		}
	}
	
	private static long loopThreads() {
		// Counts live threads that have a frame whose method name starts with lambda$new, the loop
		// body defined in a GameCanvas constructor.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive() && Arrays.stream(e.getValue())
			.anyMatch(f -> f.getClassName().equals(GameCanvas.class.getName()) && f.getMethodName().startsWith("lambda$new"))).count();
	}
	
	private static Object read(Object object, String name) throws Exception {
		// Walks up the superclass chain until a class declares the field; an unknown name ends
		// with a null class and a NullPointerException.
		for(Class<?> c = object.getClass();; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				// Needed because the fields read are private.
				field.setAccessible(true);
				return field.get(object);
			} catch(NoSuchFieldException e) { }
		}
	}
	
	private Image snapshot() throws Exception {
		// Snapshots must be taken on the FX thread; null arguments use default parameters and a
		// new image.
		return fx(() -> matrix.snapshot(null, null));
	}
	
	private BooleanSupplier shows(Predicate<Image> picture) {
		// Checked exceptions are rethrown unchecked because BooleanSupplier cannot throw them.
		return () -> { try { return picture.test(snapshot()); } catch(Exception e) { throw new RuntimeException(e); } };
	}
	
	private void mouse(EventType<MouseEvent> type, double x) throws Exception {
		// Fired straight at the canvas at y = 50, with screen and scene coordinates equal, no
		// button and no modifiers.
		fx(() -> { Event.fireEvent(matrix, new MouseEvent(type, x, 50, x, 50, MouseButton.NONE, 0,
			false, false, false, false, false, false, false, false, false, false, null)); return null; });
	}
	
	private static long count(Image image, int fromX, int toX, Predicate<Color> which) {
		long n = 0;
		// toX is clamped to the image width, so a range past the edge counts only real pixels.
		for(int x = fromX; x < Math.min(toX, image.getWidth()); x++)
			for(int y = 0; y < image.getHeight(); y++)
				if(which.test(image.getPixelReader().getColor(x, y))) n++;
		return n;
	}
	
	private static boolean fillsColumns(Image image) {
		// Steps in 10 px strips; a narrow last strip, such as the 5 px one at 805 px, must still
		// hold green.
		for(int x = 0; x < image.getWidth(); x += 10)
			if(count(image, x, x + 10, GREEN) == 0) return false;
		return true;
	}
	
	private static boolean highlighted(Image image, int x) {
		// For example, at height 400 the strip must have blue text and more than 3600 of its 4000
		// pixels bluish.
		return count(image, x, x + 10, BLUE_TEXT) > 0 && count(image, x, x + 10, BLUE) > 10 * image.getHeight() * 0.9;
	}
	
	private static int[] pixels(Image image) {
		int w = (int) image.getWidth(), h = (int) image.getHeight();
		// One int per pixel with row stride w, so equal arrays mean identical images.
		int[] argb = new int[w * h];
		image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), argb, 0, w);
		return argb;
	}
	
}
