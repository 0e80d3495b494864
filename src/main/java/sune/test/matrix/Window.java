/*
 * Starts the application: a 600 by 400 window whose BorderPane holds a Matrix at 5 FPS, optimized,
 * with a 10-point font and five-snapshot trails, resized along with the pane. The frame loop
 * starts after the window shows and stops when the application exits.
 */
package sune.test.matrix;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Window extends Application {
	
	private Stage stage;
	private Scene scene;
	private BorderPane pane;
	private Matrix matrix;
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		stage = primaryStage;
		pane = new BorderPane();
		scene = new Scene(pane, 600d, 400d);
		
		matrix = new Matrix(100d, 100d, 5);
	
		matrix.setOptimized(true);
		matrix.setMatrixFont(new Font(10d));
		matrix.setMaxPath(5);
		matrix.setAutoResize(pane);
		pane.setCenter(matrix);
		
		stage.setScene(scene);
		stage.setResizable(true);
		stage.setTitle("Matrix Test");
		stage.centerOnScreen();
		stage.show();
		
		matrix.start();
		matrix.refresh(); // Update size
	}
	
	@Override
	public void stop() throws Exception {
		if(matrix != null) {
			matrix.stop();
		}
	}
	
	public static void main(String[] args) {
		launch(args);
	}

}
