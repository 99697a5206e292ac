package conv.to_csv.we.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Запуск Main "с пользователем" для тестов: каждый диалог печатается в stdout строкой
 * "ДИАЛОГ: заголовок | текст" и закрывается его кнопкой, а затем закрывается и окно программы.
 * С -Dcancel=button или -Dcancel=close, как только появится файл -Dcancel.when, нажимается
 * "Отмена" или закрывается окно.
 */
public class MainWithUser
{
    private static String cancel = System.getProperty("cancel");
    private static boolean answered;

    public static void main(String[] args)
    {
        Thread user = new Thread(() -> {
            while(true) {
                try {
                    Thread.sleep(20);
                    Platform.runLater(MainWithUser::act);
                }
                catch(IllegalStateException e) {
                    // платформа ещё не запущена
                }
                catch(InterruptedException e) {
                    return;
                }
            }
        });
        user.setDaemon(true);
        user.start();
        Main.main(args);
    }

    private static void act()
    {
        for(Window window : List.copyOf(Window.getWindows())) {
            Parent root = window.getScene().getRoot();
            if(root instanceof DialogPane pane) {
                System.out.println("ДИАЛОГ: " + pane.getHeaderText() + " | " + pane.getContentText());
                ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
                answered = true;
            }
            // после ответа на диалог окно программы закрывается, как это сделал бы пользователь
            else if(answered || cancel != null && Files.exists(Path.of(System.getProperty("cancel.when")))) {
                if("button".equals(cancel))
                    ((Button) root.lookup(".button")).fire();
                else
                    window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
                cancel = null;
            }
        }
    }
}
