/*
 * Draws falling characters in columns as wide as the font size. Each column is a CharFragment
 * whose head steps down one line height per update, wraps at the canvas height and leaves a ring
 * of fading snapshots behind it. Updates run on the frame loop thread and drawing runs on the
 * JavaFX thread, and both hold the column array's lock. Changing the size, font, trail length,
 * fade factor or optimize factor rebuilds every column.
 */
package sune.test.matrix;

import com.sun.javafx.tk.Toolkit;

import java.util.Random;

import javafx.beans.InvalidationListener;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class Matrix extends GameCanvas {
	
	// FIELDS
	private boolean SHOW_FPS = false;
	private boolean HIGHLIGHT = false;
	private boolean OPTIMIZED = false;
	private int OPT_MAXVAR = 10; // 10
	private Font LOCAL_FONT = new Font(10d);
	/**
	 * Line height of the font, used as the distance a column head moves per update.
	 */
	private double LOCAL_SPEED = speed(LOCAL_FONT);
	private Font FONT_FPS = new Font("Arial", 11d);
	private int MAX_PATH = 10; // 10
	private double OPACITY_FACTOR = 0.8; // 0.8
	
	// CONSTANTS
	private static final char LOCAL_MIN_CHAR = 30;
	private static final char LOCAL_MAX_CHAR = 32768;
	private static final Color COLOR_FPS_TEXT = Color.WHITE;
	private static final Color COLOR_DEFAULT = Color.GREEN;
	private static final Color COLOR_HIGHLIGHT = Color.BLUE;
	private static final Color COLOR_HBACK = COLOR_HIGHLIGHT.deriveColor(0.0, 1.0, 0.1, 0.4);
	
	private CharFragment[] chars;
	private static final Random RANDOM = new Random();
	private static final char MIN_CHAR = 0;
	private static final char MAX_CHAR = 32768;
	private int prevCol = -1;
	private Region region;
	private InvalidationListener l_width;
	private InvalidationListener l_height;
	
	private static final double speed(Font font) { return Toolkit.getToolkit().getFontLoader().getFontMetrics(font).getLineHeight(); }
	/**
	 * Clamps the range to MIN_CHAR through MAX_CHAR; randint excludes the upper bound, so the
	 * result lies in [min, max - 1], here 30 to 32767.
	 */
	private static final char randchar(int min, int max) { if(min < MIN_CHAR) min = MIN_CHAR; if(max > MAX_CHAR) max = MAX_CHAR; return (char) randint(min, max); }
	/**
	 * Requires max greater than min, since nextInt needs a positive bound.
	 */
	private static final int randint(int min, int max) { return (min + RANDOM.nextInt(max - min)); }
	private static final double randdbl(double min, double max) { return min + (RANDOM.nextDouble() * (max - min)); }
	
	// METHODS
	// Synchronized with update0 and draw0, so a frame never sees the columns half replaced.
	synchronized void genChars() {
		double width = getCanvasWidth();
		double height = getCanvasHeight();
		double column = LOCAL_FONT.getSize();
		// Rounds up so a partial column at the right edge is filled: a width of 605 with a
		// 10-point font gives 61 columns.
		int maxcol = (int) Math.ceil(width / column);
		chars = new CharFragment[maxcol];
		// The highlighted column is one of the columns replaced.
		prevCol = -1;
		int l = chars.length;
		for(int i = 0; i < l; i++) {
			char val = randchar(LOCAL_MIN_CHAR, LOCAL_MAX_CHAR);
			chars[i] = new CharFragment(val, i * column, randdbl(0.0, height), MAX_PATH, OPACITY_FACTOR) {
				private char[] chars;
				private int current;
				@Override
				public void updateValue() {
					// Cycles through OPT_MAXVAR characters picked on the first call instead of
					// drawing a new random one each frame. It wraps at its own cycle's length, which
					// a later factor does not change.
					if(OPTIMIZED) {
						if(chars == null) {
							chars = new char[OPT_MAXVAR];
							for(int i = 0; i < OPT_MAXVAR; i++)
								chars[i] = randchar(LOCAL_MIN_CHAR, LOCAL_MAX_CHAR);
						} else {
							if(++current == chars.length) current = 0;
						}
						setValue(chars[current]);
					} else
					setValue(randchar(LOCAL_MIN_CHAR, LOCAL_MAX_CHAR));
				}
				@Override
				public void updatePosition() {
					// Uses the height captured when the columns were made, and resizing rebuilds
					// them. The step ignores delta, so the falling speed follows the frame rate.
					if((posY += LOCAL_SPEED) >= height) {
						posY = 0;
					}
				}
			};
		}
	}
	
	public Matrix(double width, double height, int fps) {
		super(fps);
		this.addEventHandler(MouseEvent.MOUSE_MOVED, e -> { if(HIGHLIGHT) highlight(e.getX()); });
		// Passing minus one column width maps to column -1, which removes the highlight without
		// setting another.
		this.addEventHandler(MouseEvent.MOUSE_EXITED,e -> { if(HIGHLIGHT) highlight(-LOCAL_FONT.getSize()); });
		// Runs after the field initializers, so genChars sees the font and trail settings.
		resize(width, height);
	}
	
	void highlight(double x) {
		// Column index under x: with a 10-point font, x = 25 gives column 2.
		int col = (int) Math.floor(x / LOCAL_FONT.getSize());
		if(col != prevCol) {
			// Only the previous and the new column are recolored, so moving within one column
			// changes nothing.
			if(prevCol > -1) chars[prevCol].setColor(COLOR_DEFAULT);
			if(col > -1 && col < chars.length) chars[col].setColor(COLOR_HIGHLIGHT); // Set highlighted column
			prevCol = col;
		}
	}
	
	// UPDATING
	@Override
	void update(double delta, double waitTime) {
		// Same lock as draw, so columns are not rendered while they are being advanced.
		synchronized(chars) {
			int l = chars.length;
			for(int i = 0; i < l; i++) {
		    	chars[i].update(delta, waitTime);
			}
		}
	}
	
	// DRAWING
	@Override
	void draw(GraphicsContext gc) {
		if(HIGHLIGHT && prevCol > -1) {
			double s = LOCAL_FONT.getSize();
			double x = prevCol * s;
			gc.setFill(COLOR_HBACK);
			gc.fillRect(x, 0.0, s, height);
		}
		// RENDER
		gc.setFont(LOCAL_FONT);
		// The columns may not exist yet; the array lock keeps rendering apart from updating.
		if(chars != null) synchronized(chars) {
			int l = chars.length;
			for(int i = 0; i < l; i++)
				chars[i].render(gc);
		}
		// SHOW FPS
		if(SHOW_FPS) {
			gc.setFont(FONT_FPS);
			gc.setFill(COLOR_FPS_TEXT);
			gc.fillText(String.format("FPS: %d", getFPS()), 10d, 20d);
		}
	}
	
	@Override
	public void resize(double width, double height) {
		super.resize(width, height);
		// GENERATE
		genChars();
	}
	
	// SETTERS
	public void refresh() {
		// Rebuilds the columns at the current size, which also discards the trails and the
		// highlight.
		resize(width, height);
	}
	
	public void setShowFPS(boolean value) {
		this.SHOW_FPS = value;
	}

	public void setHighlight(boolean value) {
		this.HIGHLIGHT = value;
	}
	
	public void setOptimized(boolean value) {
		this.OPTIMIZED = value;
	}

	public void setOptimizeFactor(int value) {
		// Each column's cycle is made with the factor in force, so the columns are regenerated.
		this.OPT_MAXVAR = value;
		genChars();
	}

	public void setMatrixFont(Font font) {
		this.LOCAL_FONT = font;
		this.LOCAL_SPEED = speed(font);
		// GENERATE
		this.genChars();
	}
	
	public void setMaxPath(int value) {
		this.MAX_PATH = value;
		genChars();
	}

	public void setOpacityFactor(double value) {
		this.OPACITY_FACTOR = value;
		genChars();
	}

	public void setAutoResize(Region node) {
		// Null detaches the listeners from the region set last, as does setting another.
		if(node == null) {
			if(region != null) {
				region.widthProperty().removeListener(l_width);
				region.heightProperty().removeListener(l_height);
			}
		} else {
			setAutoResize(null);
			region = node;
			region.widthProperty().addListener(l_width = o -> {
				resize(region.getWidth(), region.getHeight());
			});
			region.heightProperty().addListener(l_height = o -> {
				resize(region.getWidth(), region.getHeight());
			});
			// Matches the region's current size at once instead of waiting for a change.
			resize(region.getWidth(), region.getHeight());
		}
	}
	
	/**
	 * A column: a head character at (posX, posY) plus a ring buffer of count snapshots left by
	 * earlier updates. Subclasses decide how the head moves and which character it shows.
	 */
	private static abstract class CharFragment implements Updatable, Renderable {
		
		// FIELDS
		private SimpleCharFragment[] path;
		private double opacityFactor;
		private int current;
		private int count;
		
		public void setValue(char newValue) {
			this.value = newValue;
		}

		protected char value;
		protected Color color = COLOR_DEFAULT;
		protected double posX;
		protected double posY;
		
		public void setColor(Color newColor) {
			this.color = newColor;
			for(int i = 0; i < count; i++) {
				SimpleCharFragment cf;
				if((cf = path[i]) != null) {
					double opacity = cf.color.getOpacity();
					// Keeps each snapshot's faded opacity and swaps only its RGB, so a recolored
					// trail stays faded.
					cf.color = new Color(newColor.getRed(),newColor.getGreen(),newColor.getBlue(),opacity);
				}
			}
		}
		
		// CONSTRUCTORS
		public CharFragment(char value, double posX, double posY, int count, double opacityFactor) {
			this.value = value;
			this.posX = posX;
			this.posY = posY;
			this.count = count;
			this.opacityFactor = opacityFactor;
			path = new SimpleCharFragment[count];
		}
		
		// METHODS
		@Override
		public void update(double delta, double waitTime) {
			// Snapshots the head before it moves and stores it in the next ring slot, overwriting
			// the oldest.
			SimpleCharFragment frag = new SimpleCharFragment(value, posX, posY);
			if(++current == count) current = 0;
			synchronized(path) {
				frag.color = color;
				path[current] = frag;
				for(int i = 0; i < count; i++) {
					SimpleCharFragment cf;
					if((cf = path[i]) != null)
						cf.color = cf.color.deriveColor(0.0, 1.0, 1.0, opacityFactor);
				}
			}
			updatePosition();
			updateValue();
		}
		@Override
		public void render(GraphicsContext gc) {
			synchronized(path) {
				for(int i = 0; i < count; i++) {
					SimpleCharFragment cf;
					if((cf = path[i]) != null)
						cf.render(gc);
				}
			}
			// The head is drawn last at full color, on top of its trail.
			gc.setFill(color);
			gc.fillText(Character.toString(value), posX, posY);
		}
		
		public abstract void updatePosition();
		public abstract void updateValue();
	}
	
	private static class SimpleCharFragment implements Renderable {
		protected char value;
		protected double posX;
		protected double posY;
		protected Color color;
		
		public SimpleCharFragment(char value, double posX, double posY) {
			this.value = value;
			this.posX = posX;
			this.posY = posY;
			this.color = COLOR_DEFAULT;
		}
		
		@Override
		public void render(GraphicsContext gc) {
			gc.setFill(color);
			gc.fillText(Character.toString(value), posX, posY);
		}
	}
	
}
