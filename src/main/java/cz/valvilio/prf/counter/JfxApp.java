package cz.valvilio.prf.counter;

import cz.valvilio.prf.counter.ui.SceneRoot;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.updatechecker.NetUtil;
import cz.valvilio.prf.counter.updatechecker.UpdateCheckDialog;
import cz.valvilio.prf.counter.updatechecker.UpdateSuccessDialog;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class JfxApp is a JavaFX application boot class and keeps the main method. The
 * method start(primaryStage) is called as soon as this class is called as an
 * application argument.
 *
 */
public class JfxApp extends Application {
    /**
     * This string keeps the application version.
     */
    public static String version = "1.1.9";
    private static SceneRoot sceneRoot;
    private static final Logger LOGGER = LoggerFactory.getLogger(JfxApp.class);

    @Override
    public void start(Stage stage) throws Exception {
        LOGGER.info("Starting the application....");      
        
        // create modal loading window
        UpdateCheckDialog updateCheckDialog = new UpdateCheckDialog();
        
        // asynchrounsly check and download possible update
        AtomicReference<Boolean> resultRef = new AtomicReference<>(false);
        // Every path sets resultRef to false unless a newer version was found and downloaded. A
        // failed or slow check counts as no update, so the loading dialog always closes.
        CompletableFuture<Boolean> fut = NetUtil.hasInternetAsync()
        .thenCompose(online -> {
            if (!online) {
                resultRef.set(false);
                return CompletableFuture.completedFuture(false);
            }
            // A version check taking longer than 5 seconds fails, and exceptionally turns that
            // failure into an empty result.
            return NetUtil.checkLatestAsync()
                    .orTimeout(5, TimeUnit.SECONDS)
                    .exceptionally(e -> Optional.empty())
                    .thenCompose(opt -> {
                        // Downloads only when the reported version is newer than the version
                        // field.
                        if (opt.isPresent() && NetUtil.isNewer(opt.get(), version)) {
                            return NetUtil.downloadNewer(opt.get())
                                    .thenApply(success -> {
                                        resultRef.set(success);
                                        return success;
                                    });
                        } else {
                            resultRef.set(false);
                            return CompletableFuture.completedFuture(false);
                        }
                    });
        })
        .exceptionally(e -> {
            // Any failure in the chain, including a failed download, ends as false.
            resultRef.set(false);
            return false;
        });

        // when work done, close the update loading dialog
        fut.whenComplete((ok, ex) -> Platform.runLater(updateCheckDialog::close));

        // show the loading dialog until the update check is done
        updateCheckDialog.showAndWait();

        // This is read only after showAndWait returns, and the dialog closes only after the future
        // has completed and resultRef is set.
        boolean update = resultRef.get();
        
        // if downloaded, show the restart dialog     
        if (update) {           
            new UpdateSuccessDialog().showAndWait();
        }
        
        // get settings, translator
        Settings.getSettings();
        // Settings is loaded first because the Translator constructor reads language and country
        // from it.
        Translator lang = Translator.getTranslator();

        LOGGER.info("Language and settings loaded");

        // initialise the scene
        try {
            LOGGER.debug("Creating the Language and settings loaded");
            // On IOException the process exits with status 1, so sceneRoot is set when execution
            // reaches the Scene below.
            sceneRoot = new SceneRoot();
        } catch (IOException exception) {
            LOGGER.error("[SceneRoot] ", exception);
            new ExceptionDialog(Alert.AlertType.ERROR, exception, "exception.sceneRoot.canNotLoad").showAndWait();
            System.exit(1);
        }
        LOGGER.debug("Creating the Scene and settings loaded");

        // initialise the main scene
        Scene scene = new Scene(sceneRoot);
        scene.getStylesheets().add("/styles/Styles.css");

        // bind the application title to the current language string
        stage.titleProperty().bind(lang.getStringBinding("scene.appTitle"));

        stage.setScene(scene);
        // add icon
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/icon.png")));
        stage.show();
        LOGGER.debug("Application has started");
    }

    /**
     * The stop method is called as soon as the application is about to end.
     * H2webServer method stopH2Server() is called here.
     *
     * @throws Exception A general error of JavaFX
     */
    @Override
    public void stop() throws Exception {
        // JavaFX calls this on exit. The H2 server is stopped only if it was ever created.
        H2webServer.stopH2Server();
        LOGGER.info("Application has been stopped");
    }

    /**
     * The main method.
     *
     * @param args The commandline parameters
     */
    public static void main(String[] args) {
        // launch blocks until the application has exited, so the next line runs after stop.
        launch(args);
        LOGGER.info("Main method");
    }
}
