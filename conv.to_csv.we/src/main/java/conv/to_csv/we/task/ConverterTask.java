package conv.to_csv.we.task;

import app_params.NAppState;

import conv.to_csv.we.app.IImportState;

import solvozo.UnsupportedFileTypeException;

import cyvitro.CsvExport;

import zenrotra.FileUtils;

import norrero.BaseRowCells;
import norrero.ExlCell;
import norrero.ExlhImport;
import norrero.ExlxImport;
import norrero.IBaseCell;
import norrero.IExlReader;
import norrero.IWeReader;
import norrero.IWrdReader;
import norrero.IWrdTextElement;
import norrero.WrdhImport;
import norrero.WrdxImport;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javafx.concurrent.Task;

/**
 * Конвертер документов word/excel в CSV.
 * Предназначен для извлечения данных исходного документа в виде текста, таблиц и ячеек и их записи в текстовый 
 * CSV файл. Записываются все целые строки с ячейками исходной таблицы. Внутри строк ячейки разделяются указанным
 * разделителем.
 * 
 * Предусмотрена возможность записи только ячеек таблицы Word или только текста (статей), либо записи всех данных (по умолчанию).
 */
public class ConverterTask extends Task<NAppState> implements IConvFlag {
    // поле для хранения флагов режимов преобразования файла
    private int modeFlag;
    
    // имя файла - источника преобразования
    private String srcFileName;
    
    //имя CSV файла - приёмника преобразования
    private String csvFileName;
    
    // класс записи данных в CSV файл
    private CsvExport csvExport;
    
    // объект для чтения данных Word файла
    private IWrdReader wrdSrc;
    
    // объект для чтения данных Excel файла
    private IExlReader exlSrc;
    
    // соединение с основной программой (отображением состояния и параметров задания)
    private IImportState importState;
    
    // признак принудительного/неожиданного завершения потока (задания)
    private volatile boolean abortFlag;
    
    
    
    /**
     * Конвертер документов. Задание параметров запуска и параметров обработки документов.
     * 
     * @param importState -- Ссылка на стейт импорта
     * 
     * @throws IllegalArgumentException -- ошибка в формате названий файлов
     * @throws UnsupportedEncodingException -- ошибка в кодовой таблице
     */
    public ConverterTask(IImportState importState) throws IllegalArgumentException, UnsupportedEncodingException {
        
        // Every constructor stores the state sink, resets the abort flag and builds the CSV
        // writer. call() reports every outcome through importState, so it must not be null.
        this.importState = importState;
        
        // сброс служебных переменных
        clear();
        
        // создание пишущего в CSV файл класса
        csvExport = new CsvExport();
    }
    
    
    
    /**
     * Конвертер документов. Задание параметров запуска и параметров обработки документов.
     * 
     * @param importState -- Ссылка на стейт импорта
     * @param csvFieldSeparator -- Символ разделителя полей в строке CSV.
     * 
     * @throws IllegalArgumentException -- ошибка в формате названий файлов
     * @throws UnsupportedEncodingException -- ошибка в кодовой таблице
     */
    public ConverterTask(IImportState importState, char csvFieldSeparator) throws IllegalArgumentException, UnsupportedEncodingException {
        
        // Same as the default constructor, except that the writer gets the given field separator.
        this.importState = importState;
        
        // сброс служебных переменных
        clear();
        
        // создание пишущего в CSV файл класса
        csvExport = new CsvExport(csvFieldSeparator);
    }
    
    
    
    /**
     * Конвертер документов. Задание параметров запуска и параметров обработки документов.
     * 
     * @param importState -- Ссылка на стейт импорта
     * @param csvEncoding -- Кодировка выходного csv файла.
     * 
     * @throws IllegalArgumentException -- ошибка в формате названий файлов
     * @throws UnsupportedEncodingException -- ошибка в кодовой таблице
     */
    public ConverterTask(IImportState importState, String csvEncoding) throws IllegalArgumentException, UnsupportedEncodingException {
        
        // Same as the default constructor, except that the writer gets the given output encoding.
        this.importState = importState;
        
        // сброс служебных переменных
        clear();
        
        // создание пишущего в CSV файл класса
        csvExport = new CsvExport(csvEncoding);
    }
    
    
    /**
     * Конвертер документов. Задание параметров запуска и параметров обработки документов.
     * 
     * @param importState -- Ссылка на стейт импорта
     * @param csvFieldSeparator -- Символ разделителя полей в строке CSV.
     * @param csvEncoding -- Кодировка выходного csv файла.
     * 
     * @throws IllegalArgumentException -- ошибка в формате названий файлов
     * @throws UnsupportedEncodingException -- ошибка в кодовой таблице
     */
    public ConverterTask(IImportState importState, char csvFieldSeparator, String csvEncoding) throws IllegalArgumentException, UnsupportedEncodingException {
        
        // Both the separator and the encoding are passed to the writer.
        this.importState = importState;
        
        // сброс служебных переменных
        clear();
        
        // создание пишущего в CSV файл класса
        csvExport = new CsvExport(csvFieldSeparator, csvEncoding);
    }
    
    
    
    /**
     * Задание информации об исходном файле и файле-преобразователе.
     * 
     * @param srcFileName -- Имя исходного файла
     * @param csvFileName -- Имя csv файла
     * @param modeFlag -- Флаги режимов обработки документа конвертером
     * 
     * @throws IllegalArgumentException -- ошибка в формате названий файлов
     * @throws UnsupportedFileTypeException -- ошибка в формате исходного файла
     */
    public void setConvDoc(String srcFileName, String csvFileName, int modeFlag) throws IllegalArgumentException, UnsupportedFileTypeException {
        
        // фиксация режима
        this.modeFlag = modeFlag;
        
        // проверка отсутствия ошибок в имени файла csv
        File csvFile = new File(csvFileName);
        // Only an existing directory is rejected here. A path that does not exist yet passes, and
        // the file is opened only later in convert().
        if( csvFile.isDirectory() ) {
            throw new IllegalArgumentException("Недопустимое имя файла " + csvFileName + ".\n" +
                                               "Указанное имя совпадает с именем папки.");
        }
        
        // определение типа исходного файла, по его расширению. В зависимости от расширения будет использован 
        // нужный класс чтения файла
        String srcFileExt = FileUtils.getFileExt(srcFileName).toLowerCase();
        // The extension is lowercased, so ".DOCX" matches too. On success exactly one of wrdSrc
        // and exlSrc is non-null, and convert() relies on this to choose the reader and the skip
        // rules.
        if( srcFileExt.equals(".doc") ) {
            wrdSrc = new WrdhImport();
            exlSrc = null;
        }
        else if( srcFileExt.equals(".docx") ) {
            wrdSrc = new WrdxImport();
            exlSrc = null;
        }
        else if( srcFileExt.equals(".xls") ) {
            exlSrc = new ExlhImport();
            wrdSrc = null;
        }
        else if( srcFileExt.equals(".xlsx") ) {
            exlSrc = new ExlxImport();
            wrdSrc = null;
        }
        else {
            // This is thrown before the names are stored, so srcFileName, csvFileName and both
            // readers keep their previous values. modeFlag, however, has already been replaced.
            throw new UnsupportedFileTypeException(srcFileName, "Недопустимый тип исходного файла " + srcFileName + ".");
        }
        
        // имя файла, фиксируется, если не было ошибок
        this.srcFileName = srcFileName;
        
        // имя csv файла , фиксируется, если не было ошибок
        this.csvFileName = csvFileName;
    }
    
    
    
    /**
     * Сброс служебных переменных к умолчаниям.
     */
    private void clear() {
        
        // Only the abort flag is reset. call() runs this first, so an abort() issued before the
        // task starts is discarded.
        abortFlag = false;
    }
    
    
    
    /**
     * Принудительное завершение потока чтения/записи.
     */
    public synchronized void abort() {
        
        // convert() polls this flag after each skipped block and after each written element. The
        // conversion stops at the next poll, not immediately.
        abortFlag = true;
    }
    
    
    
    /**
     * Конвертирование содержимого таблиц из исходного документа в CSV.
     * Вызывается после объявления исходного и итогового файла.
     * 
     * @return END - работа завершена успешно, ABORT - прервано принудительно, ERROR - не задан исходный документ
     * 
     * @throws IllegalAccessException -- ошибка в параметрах доступа
     * @throws IllegalArgumentException -- ошибка в формате названий файлов
     * @throws IOException -- ошибка ввода-вывода
     */
    private NAppState convert() throws IllegalAccessException, IllegalArgumentException, IOException {
        
        // исходный документ (интерфейс)
        IWeReader iSrcDoc = null;
        // Word wins if both readers are set. Without a prior setConvDoc() both are null, and ERROR
        // is returned before any file is opened.
        if( wrdSrc != null ) {
            iSrcDoc = wrdSrc;
        }
        else if( exlSrc != null ) {
            iSrcDoc = exlSrc;
        }
        else {
            return NAppState.ERROR;
        }
        
        // The finally block also runs on the ABORT returns and on exceptions, so a partly written
        // CSV is still closed. The CSV is closed before the source.
        try {
            
            // ссылки на общий интерфейс чтения
            iSrcDoc.open(srcFileName);
            
            // открытие итогового файла csv
            csvExport.open(csvFileName);
            
            // перебор блоков
            if( iSrcDoc.first() ) {
                
                // first() already positions the reader on the first element, hence the do-while.
                // next() returning false ends the walk.
                do {
                    
                    // при переходе к новому блоку пропустить блоки, не нужные по флагам режима
                    if( iSrcDoc.isNewBlock() ) {
                        
                        // Whole blocks are skipped with nexBlock() until one passes the mode flags
                        // or the source reaches eof. For Excel only hidden sheets are skipped
                        // here; hidden rows and columns are filtered per element below.
                        do {
                            
                            if( wrdSrc != null ) {
                                if( ((modeFlag & SKIP_WORD_TABLE) != 0 && wrdSrc.isTableRow() )
                                 || ((modeFlag & SKIP_WORD_TEXT)  != 0 && ! wrdSrc.isTableRow()) ) {
                                    
                                    // переход к следующему блоку
                                    wrdSrc.nexBlock();
                                }
                                else {
                                    // The current block is wanted, so leave the skip loop and
                                    // write its first element.
                                    break;
                                }
                            }
                            else if( exlSrc != null ) {
                                if( ((modeFlag & SKIP_EXCEL_HIDDEN_SHEET) != 0 &&  exlSrc.isHiddenTable() ) ) {
                                    
                                    // переход к следующему блоку
                                    exlSrc.nexBlock();
                                }
                                else {
                                    break;
                                }
                            }
                            
                            // проверка принудительного завершения задания
                            if( abortFlag ) {
                                return NAppState.ABORT;
                            }
                        }
                        while( ! iSrcDoc.eof() );
                        
                        // Every remaining block was skipped, so stop the walk. The result is still
                        // END, not ABORT.
                        if( iSrcDoc.eof() ) {
                        	break;
                        }
                    }
                    
                    
                    if( wrdSrc != null ) {
                        // A Word table row becomes one CSV record with one field per cell, in the
                        // reader's order.
                        if( wrdSrc.isTableRow() ) {
                            
                            // табличное место документа
                            
                            // отправка в поток следующей строки csv заданного поля данных
                            csvExport.addRecord();
                            BaseRowCells<?> cellList = wrdSrc.getRow();
                            for( IBaseCell cell : cellList ) {
                                
                                // запись в файл csv поля данных внутри строки одной записи
                                csvExport.addField(cell.getText());
                            }
                        }
                        else {
                            
                            // текстовое место документа
                            
                            IWrdTextElement textElem = wrdSrc.getTextElement();
                            
                            // формирование пустыми полями уровня отступа в начале строки, если было форматирование нумерации
                            int numberingLevel = textElem.getNumberingLevel();
                            
                            // отправка в поток следующей строки csv, начало новой записи
                            csvExport.addRecord();
                            // The numbering level is written as leading empty fields. For example,
                            // level 2 gives "", "", bullet, text (four fields), level 0 gives
                            // bullet, text, and a negative level gives only the text field.
                            for( int i = 0; i < numberingLevel; i++ ) {
                                
                                // запись поля данных внутри строки одной записи
                                csvExport.addField("");
                            }
                            if( numberingLevel >= 0 ) {
                                
                                // запись в файл csv поля данных внутри строки одной записи
                                csvExport.addField(textElem.getBulletText());
                            }
                            
                            // запись в файл csv поля данных внутри строки одной записи
                            csvExport.addField(textElem.getText());
                        }
                    }
                    else if( exlSrc != null ) {
                        
                        // пропускать или отрабатывать скрытые строки
                        if( (modeFlag & SKIP_EXCEL_HIDDEN_ROW) == 0 || ! exlSrc.isHiddenRow() ) {
                            
                            // отправка в поток следующей строки csv заданного поля данных
                            csvExport.addRecord();
                            // This is reached only when the row is kept. With
                            // SKIP_EXCEL_HIDDEN_ROW set, a hidden row produces no record at all,
                            // not an empty one.
                            BaseRowCells<?> cellList = exlSrc.getRow();
                            
                            // обрабатывать (или нет) данные в ячейках в зависимости от флагов скрытой столбца или типа ячейки
                            if( (modeFlag & SKIP_EXCEL_HIDDEN_COL) == 0 ) {
                                
                                // все ячейки и все строки
                                if( (modeFlag & SKIP_EXCEL_ROUND) == 0 ) {
                                    
                                    // Without SKIP_EXCEL_ROUND every cell is written with
                                    // getText(), as Word rows are.
                                    for( IBaseCell cell : cellList ) {
                                        
                                        // запись строки - одной записи
                                        csvExport.addField(cell.getText());
                                    }
                                }
                                
                                // все ячейки, для числовых ячеек и формул - текст числового значения
                                else {
                                    
                                    for( IBaseCell cell : cellList ) {
                                        
                                    	// Excel row cells are cast to ExlCell. Any other cell type
                                    	// throws ClassCastException, which call() turns into
                                    	// ERROR.
                                    	ExlCell exlCell = (ExlCell) cell;
                                    	
                                        // With SKIP_EXCEL_ROUND set, NUMERIC and FORMULA cells
                                        // write getTextDoubleValue() instead of getText(). All
                                        // other types keep getText().
                                        switch( exlCell.getType() ) {
                                        
	                                        case NUMERIC:
	                                        case FORMULA:
	                                            // запись строки - одной записи
	                                            csvExport.addField(exlCell.getTextDoubleValue());
	                                            
	                                            break;
	                                        default:
	                                            // запись строки - одной записи
	                                            csvExport.addField(exlCell.getText());
	                                            
	                                            break;
                                        }
                                    }
                                }
                            }
                            else {
                                
                                // все ячейки, кроме ячеек в скрытых столбцах, и все строки
                                if( (modeFlag & SKIP_EXCEL_ROUND) == 0 ) {
                                    
                                    for( IBaseCell cell : cellList ) {
                                    	
                                    	// Cells in hidden columns are dropped, not blanked, so
                                    	// later fields shift left. For example, with column B
                                    	// hidden, sheet columns A, B, C land in CSV fields 1 and
                                    	// 2.
                                    	ExlCell exlCell = (ExlCell) cell;
                                    	
                                    	// данные из столбца попадают в csv только, если столбец не скрыт
                                        if( ! exlCell.isHiddenCol() ) {
                                            
                                            // запись строки - одной записи
                                            csvExport.addField(exlCell.getText());
                                        }
                                    }
                                }
                                
                                // все ячейки, кроме ячеек в скрытых столбцах, для числовых ячеек и формул - текст числового значения
                                else {
                                    
                                    // Both filters apply here: hidden columns are dropped, and the
                                    // kept numeric or formula cells are written through
                                    // getTextDoubleValue().
                                    for( IBaseCell cell : cellList ) {
                                    	
                                    	ExlCell exlCell = (ExlCell) cell;
                                    	
                                        // данные из столбца попадают в csv только, если столбец не скрыт
                                        if( ! exlCell.isHiddenCol() ) {
                                            
                                            switch( exlCell.getType() ) {
                                            
                                                case NUMERIC:
                                                case FORMULA:
                                                        // запись строки - одной записи
                                                        csvExport.addField(exlCell.getTextDoubleValue());
                                                        
                                                        break;
                                                default:
                                                        // запись строки - одной записи
                                                        csvExport.addField(exlCell.getText());
                                                        
                                                        break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // проверка принудительного завершения задания
                    if( abortFlag ) {
                        // The flag is checked once per element, after its record is complete, so
                        // an aborted CSV ends on a whole record.
                        return NAppState.ABORT;
                    }
                }
                while( iSrcDoc.next() );
            }
        } finally {
            
            try {
                // закрытие итогового файла csv
                csvExport.close();
            }
            finally {
                // ссылки на общий интерфейс чтения
                iSrcDoc.close();
            }
        }
        
        // This is reached when next() reports no more elements or the skip loop hit eof.
        return NAppState.END;
    }
    
    
    
    /**
     * Поток чтения табличных данных из Word/Excel документа и записи данных в CSV файл. 
     * 
     * @return состояние конвертера документа (END - работа завершена успешно, ABORT - прервано принудительно, ERROR - произошла ошибка).
     */
    @Override
    protected NAppState call() throws Exception {
        
        // Every exception, including those from convert() and the readers, is reported through
        // onSetErrorState() and returned as ERROR, so it does not propagate out of call().
        NAppState appState = NAppState.BEGIN;
        try {
            
            // очистка.. на случай повторного запуска
            clear();
            
            // конвертирование
            appState = convert();
            // ABORT and the no-source ERROR are reported through onSetState(), not
            // onSetErrorState().
            if( appState != NAppState.END) {
                
                // фиксируется событие незавершённой конвертации
                importState.onSetState(appState);
                
                return appState;
            }
            
            // фиксируется событие штатного завершения задачи
            importState.onSetState(NAppState.END);
            
            return NAppState.END;
        } catch( Exception e ) {
            
            // фиксируется аварийное событие
            importState.onSetErrorState(e);
            
            return NAppState.ERROR;
        }
    }
    
}
