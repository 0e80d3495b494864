/*
 * Something drawn onto a canvas context; by default drawing does nothing.
 */
package sune.test.matrix;

import javafx.scene.canvas.GraphicsContext;

public interface Renderable {
	
	public default void render(GraphicsContext gc) { }

}
