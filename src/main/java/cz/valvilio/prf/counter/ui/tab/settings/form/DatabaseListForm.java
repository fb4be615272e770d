package cz.valvilio.prf.counter.ui.tab.settings.form;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.tab.settings.Database;
import cz.valvilio.prf.counter.ui.tab.settings.dialog.DatabaseListDialog;
import cz.valvilio.prf.counter.ui.tab.settings.dialog.DatabaseNewDialog;
import cz.valvilio.prf.counter.ui.tab.settings.view.DatabaseDetailView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form for editing the database in a dialog.
 */
public class DatabaseListForm extends HBox {

    /** Logger for the dialog form. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseListForm.class);
    /** Path to the FXML file with form content. */
    public static final String FXML_RESOURCE = "/fxml/tab/settings/form/DatabaseListForm.fxml";
    /** Flag if some value in the form was changed. */
    protected BooleanProperty changed = new SimpleBooleanProperty(false);
    /** Variable if the form is used in Edit or new data. */
    protected boolean editForm;
    /** Translator to use. */
    protected Translator lang = Translator.getTranslator();
    /** Settings to use. */
    protected Settings settings = Settings.getSettings();
    /** Source view with list of entities. */
    @FXML
    public ListView<Database> listView;
    /** Button to add new entity. */
    @FXML
    private Button btnNewEntity;
    /** Button to remove the entity. */
    @FXML
    private Button btnRemoveEntity;
    /** Button to import some database. */
    @FXML
    private Button btnImport;
    /** Pane to place the detail view of the entity. */
    @FXML
    private Pane entityEditPane;
    /** Form for editing the selected entity in the list view. */
    private AbstractEntityForm entityForm;
    /** Parent dialog to close it on double click. */
    private final DatabaseListDialog dialog;

    /**
     * Form for editing the database in a dialog.
     */
    public DatabaseListForm(final DatabaseListDialog dialog) {
        // The owning dialog is stored before load(), so the form is complete when FXMLLoader calls
        // initialize().
        this.dialog = dialog;
        LOGGER.info("Loading database form from FXML.");
        final FXMLLoader fxmlLoader = new FXMLLoader(DatabaseListForm.this.getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(Translator.getTranslator().getResources());
        fxmlLoader.setController(DatabaseListForm.this);
        fxmlLoader.setRoot(DatabaseListForm.this);
        try {
            fxmlLoader.load();
            LOGGER.debug("Database form loaded from FXML.");
        } catch (IOException ex) {
            throw new FxmlTemplateLoadingException("Could not load the form from the fxm.", ex);
        }
    }

    public void initialize() {
        bindTexts();
        // bind button remove to the selected item from list view
        this.btnRemoveEntity.disableProperty().bind(this.listView.getSelectionModel().selectedItemProperty().isNull());
        // The list view shows the settings' database list. Additions and removals act on the list
        // view's items, and commitValues() writes them back.
        loadValues();
        // create detail view
        final AbstractEntityForm entityForm = new DatabaseDetailView();
        // Not in edit mode, so the detail view never marks its fields as "changed".
        entityForm.setEditForm(false);
        this.entityForm = entityForm;
        // save reference to the property with the selected item
        final ReadOnlyObjectProperty<Database> selectedItemProperty = listView.getSelectionModel().selectedItemProperty();
        // bind property from list view selection
        this.entityForm.editedDataProperty().bind(selectedItemProperty);
        // + listener for double click
        this.listView.setOnMouseClicked(event -> {
            // A double click on a selected entry ends the dialog with OK, the same as pressing OK,
            // so the caller reads the current selection. Clicking with nothing selected does
            // nothing.
            if (event.getClickCount() == 2) {
                final Database selected = this.listView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    this.dialog.setResult(ButtonType.OK);
                    this.dialog.close();
                }
            }
        });
        // add it to the form
        this.entityEditPane.getChildren().add(entityForm);

    }

    /**
     * Load values from settings to the fields.
     */
    private void loadValues() {
        listView.setItems(settings.getDatabaseList());
    }

    /**
     * Bind labels to the templates in the translator.
     */
    private void bindTexts() {
        this.btnNewEntity.textProperty().bind(this.lang.getStringBinding("btn.newEntity"));
        this.btnRemoveEntity.textProperty().bind(this.lang.getStringBinding("btn.removeEntity"));
        this.btnImport.textProperty().bind(this.lang.getStringBinding("btn.import"));
        LOGGER.debug("Labels text bind to language bundle.");
    }

    @FXML
    public void addNewEntityAction(ActionEvent event) {
        // The new entry is added only on OK. If the add throws, a warning is shown and the list
        // stays unchanged.
        final DatabaseNewDialog dialog = new DatabaseNewDialog();
        dialog.setDatabase(new Database());
        dialog.showAndWait().ifPresent(b -> {
            if (ButtonType.OK.equals(b)) {
                final Database db = dialog.getDatabase();
                try {
                    listView.getItems().add(db);
                } catch (Exception ex) {
                    new ExceptionDialog(
                            Alert.AlertType.WARNING,
                            ex,
                            "exception.canNotPersist"
                    ).showAndWait();
                }
            }
        });
    }

    /**
     * Remove the currently selected entity.
     *
     * @param event every thing for describing the event.
     */
    @FXML
    public void removeEntityAction(ActionEvent event) {
        // The database files are deleted as soon as this is confirmed, not when commitValues()
        // runs.
        new Alert(
                Alert.AlertType.CONFIRMATION,
                lang.getString("confirmationDialog.database.delete"),
                ButtonType.YES,
                ButtonType.CANCEL
        ).showAndWait().ifPresent(b -> {
            if (ButtonType.YES.equals(b)) {
                final Database db = listView.getSelectionModel().selectedItemProperty().get();
                if (db != null) {
                    try {
                        // The name is quoted so that characters such as "." in it match literally.
                        // Only files named exactly the database name followed by an extension
                        // matching the settings' regex are selected.
                        final Pattern pattern = Pattern.compile(
                                Pattern.quote(db.getName()) + Settings.getSettings().getDatabaseExtensionRegex()
                        );
                        // Lists only the database directory itself, without recursion. The
                        // try-with-resources closes the stream. If the URL is not a readable
                        // directory, the exception lands below and the entry stays in the list.
                        try (Stream<Path> stream = Files.list(Paths.get(db.getUrl()))) {
                            stream
                                    .filter(file -> Files.isRegularFile(file))
                                    .filter(path -> pattern.matcher(path.getFileName().toString()).matches())
                                    .forEach(path -> {
                                        try {
                                            Files.delete(path);
                                        } catch (IOException ex) {
                                            // files that can not be deleted are skipped
                                        }
                                    });
                        }
                        // The entry is removed only after the listing succeeded. A single file
                        // that could not be deleted does not prevent removal.
                        listView.getItems().remove(db);
                    } catch (Exception e) {
                        new ExceptionDialog(
                                Alert.AlertType.WARNING,
                                e,
                                "exception.canNotRemove"
                        ).showAndWait();
                    }
                }
            }
        });
    }

    /**
     * Import an existing database file.
     *
     * @param event the possible event.
     */
    @FXML
    public void importDatabaseAction(ActionEvent event) {
        // open file chooser dialog
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(lang.getString("settings.database.fileChooser.title"));
        // The file filter is built from the database extensions in settings.
        final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                lang.getString("settings.database.fileChooser.extensionDescription"),
                settings.getDatabaseExtensions()
        );
        fileChooser.getExtensionFilters().add(filter);
        fileChooser.setSelectedExtensionFilter(filter);
        // The event target must be a Node attached to a scene, because its window owns the
        // chooser.
        File f = fileChooser.showOpenDialog(((Node) event.getTarget()).getScene().getWindow());
        // file chooser returned something
        if (f != null) {
            // remove database suffix from file name (to get database name)
            String path = f.getAbsolutePath().replaceFirst(settings.getDatabaseExtensionRegex(), "");
            // strip parent folder path from file name (now we have a database name)
            final String name = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
            // strip filename from the abs. path (now we have a parent folder)
            path = path.substring(0, path.lastIndexOf(File.separator));
            // show new dialog with filled the url and name
            final DatabaseNewDialog dialog = new DatabaseNewDialog();
            // The name and folder come from the chosen file. If the suffix matching the settings'
            // extension regex is stripped from "/home/u/db/test" followed by that suffix, this
            // gives name "test" and URL "/home/u/db". A file directly in the root directory gives
            // an empty URL.
            dialog.setDatabase(new Database(
                    name,
                    path
            ));
            // if OK is returned from te dialog then add the database to the list
            dialog.showAndWait().ifPresent(b -> {
                if (ButtonType.OK.equals(b)) {
                    final Database db = dialog.getDatabase();
                    try {
                        listView.getItems().add(db);
                    } catch (Exception ex) {
                        new ExceptionDialog(
                                Alert.AlertType.WARNING,
                                ex,
                                "exception.canNotPersist"
                        ).showAndWait();
                    }
                }
            });
        }
    }

    /**
     * Replaces the settings' database list with the list view's current items.
     */
    public void commitValues() {
        Settings.getSettings().setDatabaseList(this.listView.getItems());
    }

}
