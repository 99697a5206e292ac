/*
 * Converts one Word (.doc, .docx) or Excel (.xls, .xlsx) file into a CSV file on a background
 * thread. convert checks the paths, picks a reader by extension and stores the source, target and
 * mode flags in fields. It then starts a thread whose run method walks the reader's blocks and
 * rows and writes records through the shared CsvExport. Mode flags are bit values OR-ed together,
 * and every log message from one instance uses the same group id.
 */
package dorlatro;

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
import norrero.NExlCellType;
import norrero.WrdhImport;
import norrero.WrdxImport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import logging.ILogGroupId;
import logging.Log;
import logging.NLogPart;

/**
 * Конвертер файлов Word и Excel в CSV
 */
public class WeToCsvFileConverter implements Runnable{
	
	/**
	 * Нет режима конвертации
	 */
	public final int NO_MODE_FLAG = 0;
	
	/**
	 * Пропуск таблиц Word
	 */
	public final int SKIP_WORD_TABLE = 1; 
	
	/**
	 * Пропуск абзацев текста Word
	 */
	public final int SKIP_WORD_TEXT = 2;
	
	/**
	 * Пропуск скрытых листов Excel
	 */
	public final int SKIP_EXCEL_HIDDEN_SHEET = 4;
	
	/**
	 * Пропуск скрытых строк Excel
	 */
	public final int SKIP_EXCEL_HIDDEN_ROW = 8;
	
	/**
	 * Пропуск скрытых колонок Excel
	 */
	public final int SKIP_EXCEL_HIDDEN_COL = 16;
	
	/**
	 * Вывод числовых и формульных ячеек Excel через их числовое значение
	 */
	public final int SKIP_EXCEL_ROUND = 32;
	
	/**
	 * Режим конвертации (комбинация флагов)
	 */
	private int modeFlag;
		
	/**
	 * Наименование исходного файла
	 */
	private String srcFileName;
		
	/**
	 * Target CSV path, set by convert just before the worker starts and read by run.
	 */
	private String csvFileName;
	
	/**
	 * Created once by the constructor and reused for every conversion: run reopens it on
	 * csvFileName each time and closes it when the conversion ends.
	 */
	private CsvExport csvExport;
	
	/**
	 * After a successful convert exactly one of wrdSrc and exlSrc is non-null, and run picks its
	 * Word or Excel branch by which one is set.
	 */
	private IWrdReader wrdSrc;
	
	private IExlReader exlSrc;
	
	private ThreadGroup threadGroup; 
	
	/**
	 * Worker of the latest convert call; while it is alive, further convert calls are rejected.
	 */
	private Thread thread;
	
	private Log log;
	
	private ILogGroupId logGroupId;
	
	/**
	 * Shared by all constructors: conversion mode starts with no flags, and one log group id is
	 * taken here for all later messages of this converter.
	 */
	private void init(ThreadGroup threadGroup, Log log){
		modeFlag = NO_MODE_FLAG;
		this.threadGroup = threadGroup;
		this.log = log;
		this.logGroupId = log.nextGroupId();
	}// init
	
	
	/**
	 * 
	 * @param threadGroup
	 * @param log
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public WeToCsvFileConverter(ThreadGroup threadGroup, Log log) throws IllegalArgumentException, UnsupportedEncodingException{
		init(threadGroup, log);
		
		// A failure creating the exporter is logged under this converter's group before being
		// rethrown to the caller.
		try{
			csvExport = new CsvExport();
			
		}catch(IllegalArgumentException e){
			this.log.add(NLogPart.HEADER, logGroupId, e.toString());
			throw e;
		
		}catch(UnsupportedEncodingException e){
			this.log.add(NLogPart.HEADER, logGroupId, e.toString());
			throw e;
		}
	}// WeToCsvFileConverter
	
	
	
	/**
	 * 
	 * @param threadGroup
	 * @param log
	 * @param csvFieldSeparator
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public WeToCsvFileConverter(ThreadGroup threadGroup, Log log, char csvFieldSeparator) throws IllegalArgumentException, UnsupportedEncodingException{
		init(threadGroup, log);
		
		csvExport = new CsvExport(csvFieldSeparator);
	}// WeToCsvFileConverter
	
	
	
	/**
	 * 
	 * @param threadGroup
	 * @param log
	 * @param csvEncoding
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public WeToCsvFileConverter(ThreadGroup threadGroup, Log log, String csvEncoding) throws IllegalArgumentException, UnsupportedEncodingException{
		init(threadGroup, log);
		
		csvExport = new CsvExport(csvEncoding);
	}// WeToCsvFileConverter
	
	
	
	/**
	 * 
	 * @param threadGroup
	 * @param log
	 * @param csvFieldSeparator
	 * @param csvEncoding
	 * @throws IllegalArgumentException
	 * @throws UnsupportedEncodingException
	 */
	public WeToCsvFileConverter(ThreadGroup threadGroup, Log log, char csvFieldSeparator, String csvEncoding) throws IllegalArgumentException, UnsupportedEncodingException{
		init(threadGroup, log);
		
		csvExport = new CsvExport(csvFieldSeparator, csvEncoding);
	}
	
	/**
	 * Конвертация файлов
	 * @param srcFileName
	 * @param csvFileName
	 * @param modeFlag
	 */
	public void convert(String srcFileName, String csvFileName, int modeFlag){
		// run reads the source, target and mode fields, so a new request while the worker runs
		// would overwrite them mid-conversion and is only logged.
		if(thread != null && thread.isAlive()){
			log.add(NLogPart.HEADER, logGroupId, "Обработка файла " + srcFileName + " текущим потоком не возможна, т.к. не завершена обработка файла " + this.srcFileName);
			return;
		}
		
		File csvFile = new File(csvFileName);
		if (csvFile.isDirectory()) {
			log.add(NLogPart.HEADER, logGroupId, " Недопустимое имя файла " + csvFileName + ".\n" + "Указанное имя совпадает с именем папки.");
			return;
		}// if
		
		File srcFile = new File(srcFileName);
		if (!srcFile.exists() || srcFile.isDirectory()) {
			log.add(NLogPart.HEADER, logGroupId, "Файл " + srcFileName + " не найден");
			return;
		}// if
		
		
		// Lowercased before comparison, so "Data.XLSX" matches ".xlsx" like "data.xlsx".
		String srcFileExt = FileUtils.getFileExt(srcFileName).toLowerCase();
		
		if (srcFileExt.equals(".doc")){
			wrdSrc = new WrdhImport(); 
			exlSrc = null; 
		
		}else if (srcFileExt.equals(".docx")){
			wrdSrc = new WrdxImport(); 
			exlSrc = null; 
		
		}else if (srcFileExt.equals(".xls")){
			wrdSrc = null; 
			exlSrc = new ExlhImport();
			
		}else if (srcFileExt.equals(".xlsx")){
			wrdSrc = null; 
			exlSrc = new ExlxImport();
				
		}else{
			log.add(NLogPart.CONTENT, logGroupId, 
					" Недопустимый тип исходного файла " + srcFileName, 
					"[ФАЙЛ ИСКЛЮЧЕН ИЗ ОБРАБОТКИ]");
			return;
		} // if
			
		// These fields are assigned only after every check has passed, so a rejected call returns
		// without setting them.
		this.modeFlag = modeFlag;
		this.srcFileName = srcFileName;
		this.csvFileName = csvFileName;
		
		// Завершившийся поток повторно не запускается, нужен новый
		if(thread == null || !thread.isAlive()){
			thread = new Thread(threadGroup, this);
		}
		thread.start();
	}// convert
	
	
	
	@Override
	public void run() {
		// try-with-resources closes the exporter when the conversion finishes, including after an
		// exception, before the catch blocks run.
		final CsvExport csvExport = this.csvExport;
		boolean success = true;
		
		
		IWeReader iSrcDoc;
		// If no reader was chosen, run returns without writing or logging anything.
		if(wrdSrc != null){
			iSrcDoc = wrdSrc;
		}else if(exlSrc != null){
			iSrcDoc = exlSrc;
		}else{
			return;
		}// if
		
		
		try (CsvExport csvOut = csvExport) {
			iSrcDoc.open(srcFileName);
			csvExport.open(csvFileName);
			
			// For an empty source first() is false, so the CSV is opened but gets no records, and
			// the success message is still logged.
			if(iSrcDoc.first()){
				
				do{
					// At each block start, nexBlock is called while the block matches a skip flag.
					// For example, with flags 1 (SKIP_WORD_TABLE), consecutive tables are passed
					// over until a text block or end of file. Reaching eof ends the whole walk.
					if (iSrcDoc.isNewBlock()) { // Пропуск блоков согласно режиму
						do {
							if (wrdSrc != null) {
								if (((modeFlag & SKIP_WORD_TABLE) != 0) && wrdSrc.isTableRow()) {
									wrdSrc.nexBlock();

								} else if (((modeFlag & SKIP_WORD_TEXT) != 0) && !wrdSrc.isTableRow()) {
									wrdSrc.nexBlock();
								} else {
									break;
								} // if
								
							} else if(exlSrc != null){
								if (((modeFlag & SKIP_EXCEL_HIDDEN_SHEET) != 0) && exlSrc.isHiddenTable()) {
									exlSrc.nexBlock();

								} else {
									break;
								} // if
							} // if
						} while (!iSrcDoc.eof());

						if (iSrcDoc.eof()) {
							break;
						} // if
					} // if

					if (wrdSrc != null) {
						if (wrdSrc.isTableRow()) {
							csvExport.addRecord();

							BaseRowCells<?> cellList = wrdSrc.getRow();
							for (IBaseCell cell : cellList) {
								csvExport.addField(cell.getText());
							} // for

						} else {
							IWrdTextElement textElem = wrdSrc.getTextElement();
							// A paragraph becomes one record indented by numberingLevel empty
							// fields. Level 2 gives "", "", bullet, text. A negative level runs no
							// indent loop and skips the bullet, leaving only the text field.
							final int numberingLevel = textElem.getNumberingLevel();

							csvExport.addRecord();

							for (int i = 0; i < numberingLevel; ++i) {
								csvExport.addField("");
							} // for

							if (numberingLevel >= 0) {
								csvExport.addField(textElem.getBulletText());
							} // if
							csvExport.addField(textElem.getText());
						} // if

					} else if (exlSrc != null) {

						// Обработка скрытых строк
						if (((modeFlag & SKIP_EXCEL_HIDDEN_ROW) == 0) 
								|| !exlSrc.isHiddenRow()) {
							csvExport.addRecord();

							BaseRowCells<?> cellList = exlSrc.getRow();
							// Все ячейки
							if ((modeFlag & SKIP_EXCEL_HIDDEN_COL) == 0) {
								
								// Текст ячеек как есть
								if ((modeFlag & SKIP_EXCEL_ROUND) == 0) {
									for (IBaseCell cell : cellList) {
										csvExport.addField(cell.getText());
									}// for
									
								// Числовое значение для числовых/формульных ячеек
								} else {
									for (IBaseCell cell : cellList) {
										// Excel readers must return ExlCell cells. Any other cell
										// type throws ClassCastException, which the general catch
										// reports as a failed file.
										final ExlCell exlCell = (ExlCell)cell; 
										final NExlCellType exlCellType = exlCell.getType();
										
										switch (exlCellType) {
										case NUMERIC:
										case FORMULA:
											// With SKIP_EXCEL_ROUND, numeric and formula cells are
											// written as the text of their numeric value rather
											// than their displayed text. Other cell types keep
											// their text.
											csvExport.addField(exlCell.getTextDoubleValue());
											break;
										default:
											csvExport.addField(exlCell.getText());
											break;
										} // switch			
									} // for
								} // if
								
							// Игнорировать скрытые ячейки
							} else {

								// Текст ячеек как есть
								if ((modeFlag & SKIP_EXCEL_ROUND) == 0) {
									// Cells in hidden columns are left out, so later fields shift
									// left. For example, with column B hidden, A, C, D become the
									// first three fields.
									for (IBaseCell cell : cellList) {
										final ExlCell exlCell = (ExlCell)cell;
										
										if (!exlCell.isHiddenCol()) {
											csvExport.addField(exlCell.getText());
										} // if
									} // for
								
								// Числовое значение для числовых/формульных ячеек
								} else {
									for (IBaseCell cell : cellList) {
										final ExlCell exlCell = (ExlCell)cell;
										
										if (!exlCell.isHiddenCol()) {
											final NExlCellType exlCellType = exlCell.getType();
											
											switch (exlCellType) {
											case NUMERIC:
											case FORMULA:
												csvExport.addField(exlCell.getTextDoubleValue());
												break;
											default:
												csvExport.addField(exlCell.getText());
												break;
											} // switch			
										} // if
									} // for
								} // if
							} // if
						} // if
					} // if

				}while(iSrcDoc.next());
				
			}// if

			// Logged whenever the walk completes, whether or not any records were written.
			log.add(NLogPart.FOOTER, logGroupId, srcFileName, "->", csvFileName, "[CSV-ФАЙЛ СФОРМИРОВАН]");
			
		
		}catch (FileNotFoundException e) {
			log.add(NLogPart.HEADER, logGroupId, "Файл " + srcFileName + " не найден");
			
			
		}catch (IOException e) {
			log.add(NLogPart.CONTENT, logGroupId, "Ошибка при обработке исходного файла " + srcFileName,
							"(" + e.toString() + ")", "[ФАЙЛ ИСКЛЮЧЕН ИЗ ОБРАБОТКИ]");
			success = false;
			
			
		}catch (Exception e) {
			log.add(NLogPart.CONTENT, logGroupId, "Ошибка при обработке исходного файла " + srcFileName, 
					"(" + e.toString() + ")", "[ФАЙЛ ИСКЛЮЧЕН ИЗ ОБРАБОТКИ]");
			success = false;
			
		}finally {
			// The reader is closed in every outcome. A failure to close it marks the conversion
			// failed, so the CSV is deleted.
			if (iSrcDoc != null) {
				try {
					iSrcDoc.close();
				} catch (IOException e) {
					log.add(NLogPart.CONTENT, logGroupId, "Ошибка при обработке исходного файла " + srcFileName, 
							"(" + e.toString() + ")", "[ФАЙЛ ИСКЛЮЧЕН ИЗ ОБРАБОТКИ]");
					success = false;
				}
			}// if
		}
		
		// After an I/O or other error, the partly written CSV is removed. A failed deletion is
		// logged and the file is left in place.
		if (!success) {
			final File f = new File(csvFileName);
			if (f.exists() && !f.delete()){
				log.add(NLogPart.CONTENT, logGroupId, "Не удалось удалить файл " + csvFileName, "[ФОРМИРОВАНИЕ ФАЙЛА НЕ ЗАВЕРШЕНО]");
			}// if
		}// if
	}// run
	
}// class WeToCsvFileConverter
