/**
 * Needs JavaFX controls and the shared libraries; exports the app package and opens it to JavaFX.
 */
module conv.to_csv.we
{
/* OpenJFX */
    requires javafx.base;
    requires transitive javafx.graphics;
    requires javafx.controls;
/* Own */
    requires transitive shared;
    requires shared.utils;
    requires shared.fx;
/* mandated */
    requires java.base;


    exports conv.to_csv.we.app;

    opens conv.to_csv.we.app to
        javafx.graphics,
        javafx.fxml;
}
