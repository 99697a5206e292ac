/**
 * Declares shared.fx, which reads JavaFX controls and java.xml and exports only
 * shared.fx.settings.
 */
module shared.fx
{
/* OpenJFX */
    requires javafx.controls;
    requires java.xml;

    exports shared.fx.settings;
}
