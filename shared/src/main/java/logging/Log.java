/*
 * Collects log rows as string arrays in three plain sections (header, content, footer) and in
 * per-group sections, then renders them either as text to a PrintStream (console or file) or as a
 * semicolon-separated CSV file. Rendering always follows one order: plain header, content, every
 * group in first-use order with its own header, content and footer, then the plain footer. A
 * LogOption supplies the field separator, minimum field widths and the number of blank lines
 * between neighbouring sections; a blank gap is written only when the sections on both sides have
 * rows. All public methods synchronize on the instance, so adds and renders from different threads
 * do not interleave.
 */
package logging;

import cyvitro.CsvExport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class Log {
	private LogRecords header;
	private LogRecords footer;
	private LogRecords records;
	/**
	 * Holds group ids in the order each was first passed to a grouped add; rendering walks this
	 * set, while the three maps below hold each group's header, content and footer rows under the
	 * same id.
	 */
	private LinkedHashSet<ILogGroupId> lhsGroupId;
	private HashMap<ILogGroupId, LogRecords> lhmGroupHeadr;
	private HashMap<ILogGroupId, LogRecords> lhmGroupRecords;
	private HashMap<ILogGroupId, LogRecords> lhmGroupFooter;
	/**
	 * Last number issued by nextGroupId; clear leaves it untouched, so ids issued after a clear
	 * continue the old count.
	 */
	private int lastGroupNumber;
	/**
	 * Used by every overload of toConsole, toFile and toCsv that takes no LogOption.
	 */
	private LogOption defLogOption;
 
	public Log(LogOption aDefLogOption) {
		defLogOption = aDefLogOption;
		header = new LogRecords();
		footer = new LogRecords();
		records = new LogRecords();
		lhsGroupId = new LinkedHashSet<ILogGroupId>();
		lhmGroupHeadr = new HashMap<ILogGroupId, LogRecords>();
		lhmGroupFooter = new HashMap<ILogGroupId, LogRecords>();
		lhmGroupRecords = new HashMap<ILogGroupId, LogRecords>();
		lastGroupNumber = 0;
	}

	public Log() {
		this(new LogOption());			
	}
	
	/**
	 * Chooses the plain section for a part; CONTENT falls to the default branch and gets records.
	 */
	private LogRecords partRecords(NLogPart part){							
		switch(part){
		case HEADER: return header;
		case FOOTER: return footer;
		default: return records;
		}
	}
	
	private HashMap<ILogGroupId, LogRecords> partGroupRecords(NLogPart part){					
		switch(part){
		case HEADER: return lhmGroupHeadr;
		case FOOTER: return lhmGroupFooter;
		default: return lhmGroupRecords;
		}
	}		
	
	/**
	 * True when any group id or group row exists; the non-short-circuit & evaluates all four
	 * checks, which does not change the result.
	 */
	private boolean hasGroup(){
		return !(lhsGroupId.isEmpty() & lhmGroupHeadr.isEmpty() & lhmGroupFooter.isEmpty() & lhmGroupRecords.isEmpty());				
	}
	
	public synchronized void clear(){
		header.clear();
		footer.clear();
		records.clear();
		lhsGroupId.clear();
		lhmGroupHeadr.clear();
		lhmGroupFooter.clear();
		lhmGroupRecords.clear();
	}

	public synchronized boolean isEmpty(){
		return header.isEmpty() & records.isEmpty() & footer.isEmpty() & !hasGroup();
	}

	public synchronized void add(NLogPart part, String... fields){
		LogRecords rec = partRecords(part);		
		rec.add(fields);	
	}

	/**
	 * ArrayList.add(int, E) throws for an index below 0 or above size, and the row is then
	 * appended through the duplicate-checking add instead; for example, with 3 rows and recIndex 5
	 * it becomes row 4 unless it equals row 3. The indexed insert itself skips that duplicate
	 * check.
	 */
	public synchronized void add(int recIndex, NLogPart part, String... fields){
		LogRecords rec = partRecords(part);
		try{
			rec.add(recIndex , fields);
		} catch (IndexOutOfBoundsException e){
			rec.add(fields);
		}
	}
	/**
	 * Добавить группированную запись
	 * @param groupId номер, id или группирующий признак строки
	 * @param fields поля строки журнала
	 */
	public synchronized void add(NLogPart part, ILogGroupId groupId, String... fields){
		// The id is recorded even when the rows go to a part that already has this group, so the
		// set keeps the order of the group's first use in any part.
		lhsGroupId.add(groupId);	
		HashMap<ILogGroupId, LogRecords> lhm = partGroupRecords(part);
		LogRecords rec = lhm.get(groupId);
		if( rec != null ){			
			rec.add(fields);	
		} else {
			lhm.put(groupId, new LogRecords(fields));
		}		
	}
	
	public synchronized void add(int recIndex, NLogPart part, ILogGroupId groupId, String... fields){
		lhsGroupId.add(groupId);	
		HashMap<ILogGroupId, LogRecords> lhm = partGroupRecords(part);
		LogRecords rec = lhm.get(groupId);
		if( rec != null ){			
			try{
				rec.add(recIndex , fields);
			} catch (IndexOutOfBoundsException e){
				rec.add(fields);
			}
		} else {
			// The first row of a group in this part creates its list, so recIndex has no effect
			// here.
			lhm.put(groupId, new LogRecords(fields));
		}		
	}	
	
	
	/**
	 * Issues ids 1, 2, 3 and so on. The anonymous class inherits identity equals and hashCode, so
	 * two ids with the same number are different map keys and callers must keep reusing the
	 * returned object for one group.
	 */
	public synchronized ILogGroupId nextGroupId(){
		final int num = ++lastGroupNumber; 
		return new ILogGroupId() {				
			@Override
			public int getID() {
				return num;
			}
		};
		
	}
	
	/**
	 * Writes one row as a single line, using the group width table for group rows and the plain
	 * one otherwise.
	 */
	private void toStream(PrintStream outStream, LogOption logOption, String[] rec, NLogPart part, boolean isGroupPart){
		Integer minWidth;
		for(int fieldNum = 0; fieldNum < rec.length; fieldNum++){
			if(isGroupPart){
				minWidth = logOption.getGroupFieldWidth(fieldNum, part);
			} else {
				minWidth = logOption.getFieldWidth(fieldNum, part);
			}
			// Pads to the right only when the width exceeds the text: width 6 turns "ab" into "ab"
			// plus four spaces, while a null width or "abcdefg" prints unchanged.
			if(minWidth != null && minWidth > rec[fieldNum].length()){
				outStream.printf("%-" + minWidth + "s", rec[fieldNum]);
			} else {
				outStream.print(rec[fieldNum]);
			}
			// Writes the separator only between fields, so 3 fields get 2 separators and none
			// trails the line.
			if((rec.length - fieldNum) > 1){
				outStream.print(logOption.fieldSeparator);
			}
		}
		outStream.println();
	}
	
	private void toStream(PrintStream outStream, LogOption logOption){
				
		for (String[] rec : header) {
			toStream(outStream, logOption, rec, NLogPart.HEADER, false);
		}

		// The gap before content appears only when both header and content have rows.
		if( 
			logOption.marginBeforeRecords > 0 &&
			!header.isEmpty() &&
			!records.isEmpty()
		){
			for(int i = 0; i < logOption.marginBeforeRecords; ++i){outStream.println();};
		}		
		for (String[] rec : records) {
			toStream(outStream, logOption, rec, NLogPart.CONTENT, false);
		}
		
		// Because | binds tighter than &&, this reads as margin > 0 and groups exist and (header
		// or content is non-empty).
		if(	
			logOption.marginBeforeGroupList > 0 &&
			hasGroup() &&
			!header.isEmpty() | !records.isEmpty() 
		){
			for(int i = 0; i < logOption.marginBeforeGroupList; ++i){outStream.println();};
		}
		
		if(!lhsGroupId.isEmpty()){
			// Stays false until the first group with rows, so gaps go only between non-empty
			// groups: with three such groups and marginBetweenGroup 2, four blank lines are
			// written in total.
			boolean marginBtwGroupEnabled = false;
			for (ILogGroupId groupId : lhsGroupId) {
				LogRecords headerGroup = lhmGroupHeadr.get(groupId);
				LogRecords recordsGroup = lhmGroupRecords.get(groupId);
				LogRecords footerGroup = lhmGroupFooter.get(groupId);
				
				if( logOption.marginBetweenGroup > 0 && (
						(headerGroup != null && !headerGroup.isEmpty() ) |
						(recordsGroup != null && !recordsGroup.isEmpty() ) |
						(footerGroup != null && !footerGroup.isEmpty() )	
					)
				){ 
					if(marginBtwGroupEnabled){
						for(int i = 0; i < logOption.marginBetweenGroup; ++i){outStream.println();};
					}
					marginBtwGroupEnabled = true;
				}
				
				if(headerGroup != null){					
					for (String[] rec : headerGroup) {
						toStream(outStream, logOption, rec, NLogPart.HEADER, true);
					}
				}
				
				// Gap inside a group only when both its header and its content have rows.
				if( logOption.marginBeforeGroupRecords > 0 &&
					headerGroup != null && !headerGroup.isEmpty() &&
					recordsGroup != null && !recordsGroup.isEmpty()
				){
					for(int i = 0; i < logOption.marginBeforeGroupRecords; ++i){outStream.println();};
				}
				
				if(recordsGroup != null){
					for (String[] rec : recordsGroup) {
						toStream(outStream, logOption, rec, NLogPart.CONTENT, true);
					}					
				}
				
				// Gap before a group footer only when that footer has rows and the group's header
				// or content does too.
				if(logOption.marginBeforeGroupFooter > 0 &&
						footerGroup!= null && !footerGroup.isEmpty() && (
							(headerGroup != null && !headerGroup.isEmpty() ) |
							(recordsGroup != null && !recordsGroup.isEmpty() )
						)							
				){
					for(int i = 0; i < logOption.marginBeforeGroupFooter; ++i){outStream.println();};
				}
				
				if(footerGroup != null){
					for (String[] rec : footerGroup) {
						toStream(outStream, logOption, rec, NLogPart.FOOTER, true);
					}	
				}
				
			}
		}
		
		// Again | binds tighter than &&: a footer gap needs a non-empty footer and at least one
		// non-empty earlier section.
		if(
			logOption.marginBeforeFooter > 0 &&
			!footer.isEmpty() && 
			hasGroup() | !header.isEmpty() | !records.isEmpty()
		){
			for(int i = 0; i < logOption.marginBeforeFooter; ++i){outStream.println();};
		}
		
		for (String[] rec : footer) {
			toStream(outStream, logOption, rec, NLogPart.FOOTER, false);
		}
	
	}
	 
	/**
	 * Starts a new CSV record and adds each field in order; widths do not apply to CSV.
	 */
	private void toCsv(CsvExport csv, LogOption logOption, String[] rec, NLogPart part, boolean isGroupPart){
		csv.addRecord();
		for(int fieldNum = 0; fieldNum < rec.length; fieldNum++){
			csv.addField(rec[fieldNum]);
		}
	}
	
		
	
	public synchronized void toConsole(LogOption logOption){
		toStream(System.out, logOption);
	}
	
	public synchronized void toConsole(){
		toStream(System.out, defLogOption);
	}

	public synchronized void toFile(String fullFileName, LogOption logOption) throws IllegalArgumentException, IOException{		
		File f = new File(fullFileName);
    	// Rejects a directory path before opening anything, so no stream is created for it.
    	if (f.isDirectory()) {
    		throw new IllegalArgumentException(" Недопустимое имя файла протокола " + fullFileName + ".\n" + "Указанное имя совпадает с именем папки.");
    	}
		try(
			PrintStream outStream = new PrintStream( new BufferedOutputStream(new FileOutputStream(f), 512), true)
		){
			toStream(outStream, logOption);
		} catch (IOException e) {
			throw new IOException(" Ошибка при записи файла протокола " + fullFileName + ".");
			
		}								
	}	

	public synchronized void toFile(String fullFileName) throws IllegalArgumentException, IOException{
		toFile(fullFileName, defLogOption);
	}	
	
	/**
	 * Follows the same section order and gap rules as text output, but each blank line becomes a
	 * CSV record holding one empty field and rows are written unpadded with ';' as separator;
	 * try-with-resources closes the export even on failure.
	 */
	public synchronized void toCsv(String fullFileName, LogOption logOption, String encoding) throws IllegalArgumentException, UnsupportedEncodingException, IOException{
		try(
			CsvExport csv = new CsvExport(';',encoding);
		){
			csv.open(fullFileName);
			for (String[] rec : header) {
				toCsv(csv, logOption, rec, NLogPart.HEADER, false);
			}

			if( 
					logOption.marginBeforeRecords > 0 &&
					!header.isEmpty() &&
					!records.isEmpty()
			){
				for(int i = 0; i < logOption.marginBeforeRecords; ++i){
					csv.addRecord();
					csv.addField("");
				};
			}		
			
			for (String[] rec : records) {
				toCsv(csv, logOption, rec, NLogPart.CONTENT, false);
			}
			
			if(	
					logOption.marginBeforeGroupList > 0 &&
					hasGroup() &&
					!header.isEmpty() | !records.isEmpty() 
			){
				for(int i = 0; i < logOption.marginBeforeGroupList; ++i){
					csv.addRecord();
					csv.addField("");
				};
			}
			
			if(!lhsGroupId.isEmpty()){
				boolean marginBtwGroupEnabled = false;
				for (ILogGroupId groupId : lhsGroupId) {
					LogRecords headerGroup = lhmGroupHeadr.get(groupId);
					LogRecords recordsGroup = lhmGroupRecords.get(groupId);
					LogRecords footerGroup = lhmGroupFooter.get(groupId);
					
					if( logOption.marginBetweenGroup > 0 && (
							(headerGroup != null && !headerGroup.isEmpty() ) |
							(recordsGroup != null && !recordsGroup.isEmpty() ) |
							(footerGroup != null && !footerGroup.isEmpty() )	
						)
					){ 
						if(marginBtwGroupEnabled){
							for(int i = 0; i < logOption.marginBetweenGroup; ++i){
								csv.addRecord();
								csv.addField("");
							};
						}
						marginBtwGroupEnabled = true;
					}			
					
					if(headerGroup != null){					
						for (String[] rec : headerGroup) {
							toCsv(csv, logOption, rec, NLogPart.HEADER, true);
						}
					}
					
					if( logOption.marginBeforeGroupRecords > 0 &&
						headerGroup != null && !headerGroup.isEmpty() &&
						recordsGroup != null && !recordsGroup.isEmpty()
					){
						for(int i = 0; i < logOption.marginBeforeGroupRecords; ++i){
							csv.addRecord();
							csv.addField("");
						};
					}
					
					if(recordsGroup != null){
						for (String[] rec : recordsGroup) {
							toCsv(csv, logOption, rec, NLogPart.CONTENT, true);
						}					
					}
					
					if(logOption.marginBeforeGroupFooter > 0 &&
							footerGroup!= null && !footerGroup.isEmpty() && (
								(headerGroup != null && !headerGroup.isEmpty() ) |
								(recordsGroup != null && !recordsGroup.isEmpty() )
							)							
					){
						for(int i = 0; i < logOption.marginBeforeGroupFooter; ++i){
							csv.addRecord();
							csv.addField("");							
						};
					}
					
					if(footerGroup != null){
						for (String[] rec : footerGroup) {
							toCsv(csv, logOption, rec, NLogPart.FOOTER, true);
						}	
					}					
				}
			}
			
			if(
					logOption.marginBeforeFooter > 0 &&
					!footer.isEmpty() && 
					hasGroup() | !header.isEmpty() | !records.isEmpty()
			){
				for(int i = 0; i < logOption.marginBeforeFooter; ++i){
					csv.addRecord();
					csv.addField("");					
				};
			}
			
			for (String[] rec : footer) {
				toCsv(csv, logOption, rec, NLogPart.FOOTER, false);
			}		
		}	
	}
	
	public synchronized void toCsv(String fullFileName, LogOption logOption) throws IllegalArgumentException, UnsupportedEncodingException, IOException{
		// Passes a null encoding; how that is handled is up to CsvExport.
		toCsv(fullFileName, logOption, null);					
	}
	
	public synchronized void toCsv(String fullFileName, String encoding) throws IllegalArgumentException, UnsupportedEncodingException, IOException{	
		toCsv(fullFileName, defLogOption, encoding);					
	}
	
	public synchronized void toCsv(String fullFileName) throws IllegalArgumentException, UnsupportedEncodingException, IOException{
		toCsv(fullFileName, defLogOption);
	}
    
}
