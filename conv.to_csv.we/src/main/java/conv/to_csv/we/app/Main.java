/*
 * Runs a JavaFX front end that converts one source document to a CSV file through a ConverterTask
 * on a background thread. init prepares an empty state log. start checks the command-line
 * arguments, builds a small window with a progress indicator and a cancel button, and then
 * schedules processing. processing creates the task with any separator or encoding given on the
 * command line and starts it on a new thread. The task reports back through the IImportState
 * callbacks, which switch to the JavaFX thread, record the outcome in the log or show an alert,
 * and then exit; stop aborts a running task, waits for it and writes the log.
 */
package conv.to_csv.we.app;

import app_params.NAppState;

import conv.to_csv.we.task.ConverterTask;
import conv.to_csv.we.task.IConvFlag;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import logging.Log;
import logging.LogOption;
import logging.NLogPart;

/**
 * Implementing IImportState lets the task report to this window; IConvFlag supplies the bit
 * constants that are combined in modeFlag.
 */
public class Main extends Application
    implements IImportState, IConvFlag
{
// параметры запуска программы
    private static String[] appArgs;
// параметры приложения
    private String appTitle;
    private String srcFileName;
    private String csvFileName;
    private String stateLogFileName;
    /**
     * Bitwise OR of IConvFlag constants taken from the optional arguments, or NO_MODE_FLAG when
     * none are given.
     */
    private int modeFlag;
    /**
     * Null here, or in csvEncoding, means the option was not given, and processing then picks a
     * ConverterTask constructor without it.
     */
    private Character csvFieldSeparator;
    private String csvEncoding;
// окно приложения
    private Scene scene;
    private Label lbInfo;
    private ProgressIndicator progrIndicator;
    private Button btnRun;
// процесс
    private NAppState state;
    private Log stateLog;
    private ConverterTask convTask;


    @Override
    public void init()
        throws Exception
    {
        super.init();

    // создать лог состояния
        LogOption logOption = new LogOption(
             ' '
            ,0
            ,0
            ,0
            ,0
            ,0
            ,0);
        // Entries collected here are written to stateLogFileName by stop; when that name is empty,
        // the callbacks show alerts instead.
        stateLog = new Log(logOption);

    // начальное состояние
        state = NAppState.BEGIN;
    }


    @Override
    public void start(Stage primaryStage)
    {
    // проверить параметры приложения
        checAppArgs();
        // On bad arguments checAppArgs has already shown an alert and requested exit, so no window
        // is built.
        if(state == NAppState.ERROR)
            return;

    // инициализировать окно приложения
        createUserInterface(primaryStage);
        // The window is shown first, and processing is queued with runLater so it starts once the
        // window is on screen.
        primaryStage.centerOnScreen();
        primaryStage.show();

    // начать обработку документа
        Platform.runLater(() -> processing());
    }


    @Override
    public void stop()
        throws Exception
    {
    // прервать процесс обработки
        if(state == NAppState.PROCESSING) {
            // Yielding until the task stops running makes sure the worker thread has finished
            // before the log is saved and the application ends.
            convTask.abort();
            while(convTask.isRunning()) {
                Thread.yield();
            }
        }

    // записать журнал
        if(stateLog != null
            && !stateLog.isEmpty()) {
            // The log is saved only when it holds entries, and saveLog also skips writing when the
            // file name is empty.
            saveLog();
        }

        super.stop();
    }


    public static void main(String[] args)
    {
        appArgs = args;
        launch(args);
    }


    private void checAppArgs()
    {
        csvFieldSeparator = null;
        csvEncoding = null;
        // Defaults are reset before parsing, so each option that is absent stays null or
        // NO_MODE_FLAG.
        modeFlag = NO_MODE_FLAG;

        try {
            // Four positional arguments are required: window title, source file, CSV output file
            // and log file name; for example "T in.doc out.csv log.csv SKIP_WORD_TABLE
            // FIELD_SEPARATOR=;" gives modeFlag SKIP_WORD_TABLE and the separator ';'.
            if(appArgs.length < 4)
                throw new IllegalArgumentException(
                    "Ошибка в списке параметров запуска программы");

        // основные параметры приложения
            appTitle = appArgs[0];
            srcFileName = appArgs[1];
            csvFileName = appArgs[2];
            stateLogFileName = appArgs[3];

        // дополнительные параметры
            for(int i_arg = 4; i_arg < appArgs.length; i_arg++) {
                switch (appArgs[i_arg]) {
                    case "SKIP_WORD_TABLE":
                        modeFlag |= SKIP_WORD_TABLE;
                        break;
                    case "SKIP_WORD_TEXT":
                        modeFlag |= SKIP_WORD_TEXT;
                        break;
                    case "SKIP_EXCEL_HIDDEN_SHEET":
                        modeFlag |= SKIP_EXCEL_HIDDEN_SHEET;
                        break;
                    case "SKIP_EXCEL_HIDDEN_ROW":
                        modeFlag |= SKIP_EXCEL_HIDDEN_ROW;
                        break;
                    case "SKIP_EXCEL_HIDDEN_COL":
                        modeFlag |= SKIP_EXCEL_HIDDEN_COL;
                        break;
                    case "SKIP_EXCEL_ROUND":
                        modeFlag |= SKIP_EXCEL_ROUND;
                        break;
                 // символ-разделитель полей в csv-файле
                    default:
                        // A bare "FIELD_SEPARATOR=" with no value fails this test, falls to the
                        // last branch and is rejected as an unknown parameter.
                        if(appArgs[i_arg].startsWith("FIELD_SEPARATOR=")
                            && !appArgs[i_arg].equals("FIELD_SEPARATOR=")) {
                        // выделить символ-разделитель
                            String strSeparator =
                                appArgs[i_arg].substring("FIELD_SEPARATOR=".length());
                            // The value must be exactly one character: "FIELD_SEPARATOR=;" is
                            // accepted, "FIELD_SEPARATOR=;;" throws.
                            if(strSeparator.length() != 1)
                                throw new IllegalArgumentException(
                                    "Недопустимое значение параметра FIELD_SEPARATOR: " + appArgs[i_arg]);
                            csvFieldSeparator = Character.valueOf(
                                    strSeparator.charAt(0));
                        }
                        else if(appArgs[i_arg].startsWith("ENCODING=")
                            && !appArgs[i_arg].equals("ENCODING=")) {
                            // The encoding name is taken as written and is not checked here.
                            csvEncoding = appArgs[i_arg].substring("ENCODING=".length());
                        }
                        else {
                            throw new IllegalArgumentException(
                                "Недопустимый параметр запуска программы: " + appArgs[i_arg]);
                        }
                    break;
                }
            }
        }
        catch(IllegalArgumentException e) {
            // Both handlers set ERROR, which start checks, and request exit after the alert is
            // closed.
            state = NAppState.ERROR;
            showAlert(AlertType.ERROR, e.toString());
            Platform.exit();
        }
        catch(Exception e) {
            state = NAppState.ERROR;
            showErrorMsg("Ошибка чтения параметров запуска программы", e);
            Platform.exit();
        }
    }


    private void createUserInterface(Stage primaryStage)
    {
        try {
        // основное окно приложения
            primaryStage.setResizable(false);
            // The stage style can be set only before the stage is shown; start calls this before
            // show.
            primaryStage.initStyle(StageStyle.UTILITY);
            primaryStage.setTitle(appTitle);

        // корневая панель окна
            VBox vboxRoot = new VBox(8.0);
            scene = new Scene(vboxRoot);
            // The stylesheet is looked up next to this class; if it is not found, the resulting
            // exception is caught below.
            scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
            primaryStage.setScene(scene);

        // компоненты окна приложения
            FlowPane fpnTop = new FlowPane(8.0, 8.0);
            AnchorPane apnBottom = new AnchorPane();
            vboxRoot.getChildren().addAll(fpnTop, apnBottom);
            VBox.setVgrow(apnBottom, Priority.NEVER);

    // создать панель отображения состояния обработки и прогресс
            progrIndicator = new ProgressIndicator();

            lbInfo = new Label();
            lbInfo.setPadding(new Insets(8.0, 8.0, 0.0, 8.0));
            lbInfo.setEllipsisString(" ...");
            lbInfo.setMaxWidth(700.0);
            lbInfo.setPrefWidth(500.0);
            lbInfo.setWrapText(true);

            fpnTop.getChildren().addAll(progrIndicator, lbInfo);
            fpnTop.setPrefWrapLength(600.0);
            FlowPane.setMargin(progrIndicator, new Insets(8.0, 0.0, 0.0, 8.0));

            lbInfo.setText("Чтение документа:\n" + srcFileName);

        // создать панель запуска обработки
            btnRun = new Button("Отмена");
            btnRun.setPrefWidth(120.0);
            apnBottom.getChildren().add(btnRun);
            AnchorPane.setTopAnchor(btnRun, 2.0);
            AnchorPane.setRightAnchor(btnRun, 8.0);
            AnchorPane.setBottomAnchor(btnRun, 8.0);
            btnRun.setOnAction(actEvent -> {
                processing();
            });

        // обработчики действий окна
            primaryStage.setOnCloseRequest(actEvent -> {
                // Closing during processing aborts the task and consumes the event, so the window
                // stays open until a callback ends the application.
                if(state == NAppState.PROCESSING) {
                    convTask.abort();
                    actEvent.consume();
                }
            });
        }
        catch(Exception e) {
            showErrorMsg("Ошибка инициализации.", e);
            Platform.exit();
        }
    }


    /**
     * Builds an alert with a single exit button; showAndWait blocks the JavaFX thread until it is
     * dismissed, and a null text leaves that part of the Alert at its default.
     */
    private void showAlert(AlertType alertType, String headerText, String contentText)
    {
        Alert alert = new Alert(alertType);

        ButtonType bttCancel = new ButtonType("Выход", ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(bttCancel);
        alert.setTitle(appTitle);
        if(headerText != null)
            alert.setHeaderText(headerText);
        if(contentText != null)
            alert.setContentText(contentText);
        alert.showAndWait();
    }


    private void showAlert(AlertType alertType, String headerText)
    {
        showAlert(alertType, headerText, null);
    }


    private void showErrorMsg(String message, Exception e)
    {
        showAlert(AlertType.ERROR, message, e.toString());
    }


    private void saveLog()
    {
        try {
        // записать журнал
            if(!stateLogFileName.isEmpty()) {
                stateLog.toCsv(stateLogFileName, "cp1251");
            }
        }
        catch(IllegalArgumentException | IOException e) {
            showErrorMsg("Ошибка при записи протокола.", e);
        }
        finally {
        // очистить лог
            stateLog.clear();
        }
    }


    private void processing()
    {
        // A call while a run is active acts as cancel: it aborts the task and returns without
        // starting another.
        if(state == NAppState.PROCESSING) {
            lbInfo.setText("Отмена ...");
            convTask.abort();
            return;
        }
        else if(convTask != null) {
        // ожидать завершения потока
            while(convTask.isRunning()) {
                // An earlier task must finish its thread before convTask is replaced.
                Thread.yield();
            }
        }

    // состояние обработки
        state = NAppState.BEGIN;
        btnRun.setText("Отмена");
        stateLog.clear();

    // запустить процесс
        try {
            // The four combinations of the two optional settings choose among the four
            // constructors.
            if(csvFieldSeparator != null
                && csvEncoding != null) {
                convTask = new ConverterTask(this, csvFieldSeparator.charValue(), csvEncoding);
            }
            else if(csvFieldSeparator != null) {
                convTask = new ConverterTask(this, csvFieldSeparator.charValue());
            }
            else if(csvEncoding != null) {
                convTask = new ConverterTask(this, csvEncoding);
            }
            else {
                convTask = new ConverterTask(this);
            }
            // PROCESSING is set before the thread starts so that cancel and close abort the task;
            // if setConvDoc or the thread start throws, the catch switches to ERROR.
            state = NAppState.PROCESSING;
            convTask.setConvDoc(srcFileName, csvFileName, modeFlag);
            Thread thread = new Thread(convTask);
            thread.start();
        }
        catch(Exception e) {
            state = NAppState.ERROR;
            showErrorMsg("Ошибка обработки", e);
        }
    }


    @Override
    public void onSetState(NAppState state)
    {
        // Callbacks may come from the worker thread, so the state change, the log entry and the
        // alerts all run on the JavaFX thread.
        Platform.runLater(() -> {
            this.state = state;
            String msg;
            switch (state) {
                case BEGIN:
                case PROCESSING:
                    msg = "Обработка не завершена";
                    break;

                case ERROR:
                    msg = "Ошибка обработки";
                    break;

                case ABORT:
                    msg = "Обработка отменена";
                    break;

                case END:
                    msg = "Обработка завершена";
                    break;

                default:
                    // Thrown for any constant not listed above, such as one later added to
                    // NAppState.
                    throw new IncompatibleClassChangeError();
            }

            // With a log file named, the outcome is logged as the state name plus message and
            // written out by stop; otherwise an alert whose type follows the state is shown.
            if(stateLog != null && !stateLogFileName.isEmpty()) {
                stateLog.add(NLogPart.CONTENT,
                    state.toString(), msg);
            }
            else {
                switch (state) {
                    case PROCESSING:
                    case BEGIN:
                        showAlert(AlertType.WARNING, msg);
                        break;

                    case ERROR:
                        showAlert(AlertType.ERROR, msg);
                        break;

                    case ABORT:
                    case END:
                        showAlert(AlertType.INFORMATION, msg);
                        break;

                    default:
                        break;
                }
            }

            // Every reported state, BEGIN and PROCESSING included, ends the application.
            Platform.exit();
        });
    }


    @Override
    public void onSetErrorState(Exception e)
    {
        Platform.runLater(() -> {
            // The log entry holds the state name and the exception text; with no log file the
            // exception is shown in an error alert.
            state = NAppState.ERROR;
            if(stateLog != null && !stateLogFileName.isEmpty()) {
                stateLog.add(NLogPart.CONTENT,
                    state.toString(), e.toString());
            }
            else {
                showErrorMsg("Ошибка обработки", e);
            }
            Platform.exit();
        });
    }


    @Override
    public void onSetErrorState(String msg, Exception e)
    {
        Platform.runLater(() -> {
            state = NAppState.ERROR;
            if(stateLog != null && !stateLogFileName.isEmpty()) {
                // Unlike the single-argument form, the caller's message is stored with the
                // exception text and used as the alert header.
                stateLog.add(NLogPart.CONTENT,
                    state.toString(), msg, e.toString());
            }
            else {
                showErrorMsg(msg, e);
            }
            Platform.exit();
        });
    }
}
