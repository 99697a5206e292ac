/*
 * Tests ControlSettings, which saves the values of a pane's controls to an XML file under an
 * application name and a key, and loads them back into a pane of the same shape. JavaFX is started
 * once for the class with Platform.startup. Panes are built by pane and read back by values. The
 * tests check round trips, refusal of a differently shaped pane or an unknown key, that a Spinner
 * of strings does not shift the controls after it, and that a file saved under another application
 * name is refused on both load and save.
 */
package shared.fx.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JavaFX без дисплея: Monocle (настройки в pom.xml).
 */
class ControlSettingsTest
{
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx()
    {
        // Platform.startup may be called only once per JVM, hence @BeforeAll. The empty runnable
        // is enough, because the tests only create and read controls.
        Platform.startup(() -> {});
    }

    /** Панель: поле, флажок, надпись (не сохраняется), вложенная панель со счётчиками */
    private static VBox pane(String text, boolean selected, int intValue, double doubleValue)
    {
        TextField field = new TextField(text);
        CheckBox check = new CheckBox();
        check.setSelected(selected);
        Spinner<Integer> ints = new Spinner<>(0, 100, intValue);
        Spinner<Double> doubles = new Spinner<>(0.0, 10.0, doubleValue);
        // The Label is not saved. The nested HBox checks that controls inside child panes are
        // reached too.
        return new VBox(field, check, new Label("надпись"), new HBox(ints, doubles));
    }

    private static String values(VBox pane)
    {
        // Child 3 is the HBox that holds the two spinners.
        HBox spinners = (HBox) pane.getChildren().get(3);
        return ((TextField) pane.getChildren().get(0)).getText() + " "
            + ((CheckBox) pane.getChildren().get(1)).isSelected() + " "
            + ((Spinner<?>) spinners.getChildren().get(0)).getValue() + " "
            + ((Spinner<?>) spinners.getChildren().get(1)).getValue();
    }

    @Test
    void savesLoadsAndChecksThePaneValues() throws Exception
    {
        // The config folder does not exist yet, so the first save has to create it.
        ControlSettings settings = new ControlSettings("conv", dir.resolve("config"), "config.xml");
        settings.save(pane("путь", true, 42, 2.5), "main");
        // Two keys, main and other, stored in the same file.
        settings.save(pane("другое", false, 1, 1.0), "other");
        VBox loaded = pane("", false, 0, 0.0);
        VBox checked = pane("", false, 0, 0.0);

        assertTrue(settings.existsFile());
        assertTrue(settings.load(loaded, "main"));
        // check returns true for the saved key, but the next asserts show that it leaves the
        // pane's values untouched.
        assertTrue(settings.check(checked, "other"));
        assertEquals("путь true 42 2.5", values(loaded));
        assertEquals(" false 0 0.0", values(checked));
        // A pane that holds only a CheckBox does not match the saved layout, so nothing is loaded.
        assertFalse(settings.load(new VBox(new CheckBox()), "main"));
        assertFalse(settings.load(loaded, "none"));
    }

    @Test
    void aSpinnerOfStringsKeepsThePlacesOfTheControlsAfterIt() throws Exception
    {
        ControlSettings settings = new ControlSettings("conv", dir, "config.xml");
        // The first control is a Spinner of strings; the TextField after it must still get путь
        // back.
        settings.save(new VBox(new Spinner<>(FXCollections.observableArrayList("а", "б")), new TextField("путь")), "main");
        TextField loaded = new TextField();

        assertTrue(settings.load(new VBox(new Spinner<>(FXCollections.observableArrayList("а", "б")), loaded), "main"));
        assertEquals("путь", loaded.getText());
    }

    @Test
    void aFileOfAnotherApplicationIsRefused() throws Exception
    {
        new ControlSettings("conv", dir, "config.xml").save(pane("путь", true, 42, 2.5), "main");
        ControlSettings other = new ControlSettings("other", dir, "config.xml");

        // Both calls wrap the underlying problem, whose message the asserts below read through
        // getCause.
        IOException load = assertThrows(IOException.class, () -> other.load(pane("", false, 0, 0.0), "main"));
        IOException save = assertThrows(IOException.class, () -> other.save(pane("", false, 0, 0.0), "main"));
        assertTrue(load.getCause().getMessage().endsWith("Файл содержит настройки другого приложения."));
        assertTrue(save.getCause().getMessage().contains("содержит настройки другого приложения"));
    }
}
