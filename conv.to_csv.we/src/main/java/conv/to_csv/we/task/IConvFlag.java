package conv.to_csv.we.task;

/**
 * Интерфейс для флагов запуска конвертора.
 */
public interface IConvFlag {

    // определения битов для флагов режимов

    // нет дополнительных режимов
    final static int NO_MODE_FLAG = 0x0000;

    // не использовать данные из таблиц word
    final static int SKIP_WORD_TABLE = 0x0001;
    
    // не использовать простой текст из документа word
    final static int SKIP_WORD_TEXT = 0x0002;
    
    // не использовать данные из скрытых листов excel
    final static int SKIP_EXCEL_HIDDEN_SHEET = 0x0004;
    
    // не использовать данные из скрытых строк excel
    final static int SKIP_EXCEL_HIDDEN_ROW = 0x0008;
    
    // не использовать данные из скрытых колонок excel
    final static int SKIP_EXCEL_HIDDEN_COL = 0x0010;
    
    // для числовых ячеек и формул excel записывать текст числового значения
    final static int SKIP_EXCEL_ROUND = 0x0020;
}
