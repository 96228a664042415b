package sample;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * JavaFX entry point; launch calls start on the application thread.
 */
public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("ulread_ui.fxml"));
        Parent root = loader.load();
        // The controller exists only after load(), so it is fetched after it and the device list
        // is filled before the window is shown.
        Controller ctrl = loader.getController();
        ctrl.loadDeviceList();
        primaryStage.setTitle("ULRead");
        primaryStage.setScene(new Scene(root));
        // Only close when the controller allows it; otherwise veto the close request
        primaryStage.setOnCloseRequest((WindowEvent event) ->{
            if(ctrl.mayClose()){
                primaryStage.close();
                Platform.exit();
            }else{
                event.consume();
            }
        });
        // The icon is resolved from the classpath root; a missing resource makes getResource
        // return null and start fails.
        primaryStage.getIcons().add(new Image(this.getClass().getResource("/res/ulpower.png").toURI().toString()));
        primaryStage.setWidth(900);
        primaryStage.setHeight(700);
        primaryStage.setMinHeight(670);
        primaryStage.setMinWidth(770);
        ctrl.setStage(primaryStage);
        // Width and height set above become the restored size when the user leaves the maximized
        // state.
        primaryStage.setMaximized(true);
        primaryStage.show();

    }


    public static void main(String[] args) {
        launch(args);
    }
}
