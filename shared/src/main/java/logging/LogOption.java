/*
 * Holds the rendering settings Log reads: a field separator, six counts of blank lines placed
 * between log sections, and optional minimum field widths per part, kept separately for plain and
 * grouped rows. Width tables are created lazily when first set and dropped by the reset methods; a
 * missing table or entry means no padding for that field.
 */
package logging;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LogOption {
	/**
	 * These fields are package-private and Log reads them directly rather than through getters.
	 */
	char fieldSeparator;/*разделитель полей*/
	/**
	 * Each margin is a count of blank lines (or empty CSV records); 0 or less means no gap.
	 */
	int marginBeforeRecords;/*отступ перед записями */
	int marginBeforeGroupList;/*отступ перед списоком групп */
	int marginBetweenGroup;/*отступ между группами*/
	int marginBeforeGroupRecords;/*отступ перед записями в группе*/
	int marginBeforeGroupFooter;/*отступ перед рподвалом группы*/
	int marginBeforeFooter;/*отступ перед подвалом */
	/**
	 * Each width map stays null until a width is set for its part, and becomes null again after a
	 * reset.
	 */
	private HashMap<Integer, Integer> headerFieldWidth;
	private HashMap<Integer, Integer> contentFieldWidth;
	private HashMap<Integer, Integer> footerFieldWidth;
	private HashMap<Integer, Integer> headerGroupFieldWidth;
	private HashMap<Integer, Integer> contentGroupFieldWidth;
	private HashMap<Integer, Integer> footerGroupFieldWidth;
	
	public LogOption(
			char fieldSeparator,
	 		int marginBeforeRecords,
	 		int marginBeforeGroupList,
			int marginBetweenGroup,
			int marginBeforeGroupRecords,
			int marginBeforeGroupFooter,
			int marginBeforeFooter
	){
		this.fieldSeparator = fieldSeparator;
		this.marginBeforeRecords = marginBeforeRecords;
		this.marginBeforeGroupList = marginBeforeGroupList;
		this.marginBetweenGroup = marginBetweenGroup;
		this.marginBeforeGroupRecords = marginBeforeGroupRecords;
		this.marginBeforeGroupFooter = marginBeforeGroupFooter;
		this.marginBeforeFooter = marginBeforeFooter;		
		}

	public LogOption(){
		// Defaults: space separator and a one-line gap at every section boundary.
		this(' ',1,1,1,1,1,1);		
	}
	
	/**
	 * Stores the same minimum width of fieldNum in every listed part; CONTENT falls to the default
	 * branch, and an empty part list changes nothing. fieldNum counts from 0, matching the field
	 * index in a row.
	 */
	public void setFieldWidth(Integer fieldNum, Integer minWidth, NLogPart...part){
		HashMap<Integer, Integer> hmapWidth;
		for(NLogPart p: part ){
			switch(p){				
			case HEADER:
				if (headerFieldWidth == null) {headerFieldWidth = new LinkedHashMap<Integer, Integer>();};
				hmapWidth = headerFieldWidth; break;
			case FOOTER:
				if (footerFieldWidth == null) {footerFieldWidth = new LinkedHashMap<Integer, Integer>();};
				hmapWidth = footerFieldWidth; break;
			default:
				if (contentFieldWidth == null) {contentFieldWidth = new LinkedHashMap<Integer, Integer>();};
				hmapWidth = contentFieldWidth; break;
			}
			hmapWidth.put(fieldNum, minWidth);
		}
	}
	
	/**
	 * Same as setFieldWidth, but for rows added with a group id.
	 */
	public void setGroupFieldWidth(Integer fieldNum, Integer minWidth, NLogPart...part){		
		for(NLogPart p: part ){
			switch(p){				
			case HEADER: 
				if (headerGroupFieldWidth == null ) {headerGroupFieldWidth = new LinkedHashMap<Integer, Integer>();};
				headerGroupFieldWidth.put(fieldNum, minWidth);
				break;
			case FOOTER: 
				if (footerGroupFieldWidth == null ) {footerGroupFieldWidth = new LinkedHashMap<Integer, Integer>();};
				footerGroupFieldWidth.put(fieldNum, minWidth);
				break;
			default: 
				if (contentGroupFieldWidth == null ) {contentGroupFieldWidth = new LinkedHashMap<Integer, Integer>();};
				contentGroupFieldWidth.put(fieldNum, minWidth);
				break;					
			}
		}
	}

	/**
	 * Drops all plain widths of the listed parts, so their rows print unpadded.
	 */
	public void resetFieldWidth(NLogPart...part){		
		for(NLogPart p: part ){
			switch(p){
			case HEADER: headerFieldWidth = null; break;
			case FOOTER: footerFieldWidth = null; break;
			case CONTENT: contentFieldWidth = null; break;
			default: break;
			}
		}
	}
	
	public void resetGroupFieldWidth(NLogPart...part){		
		for(NLogPart p: part ){
			switch(p){				
			case HEADER: headerGroupFieldWidth = null; break;
			case FOOTER: footerGroupFieldWidth = null; break;
			case CONTENT: contentGroupFieldWidth = null; break;
			default: break;
			}
		}
	}
	
	/**
	 * Returns null when the part has no table or no entry for the field; Log treats null as "print
	 * unpadded".
	 */
	Integer getFieldWidth(Integer  fieldNum, NLogPart part){
		HashMap<Integer, Integer> hmapWidth = null;		
		switch(part){
		case HEADER: hmapWidth = headerFieldWidth; break;
		case FOOTER: hmapWidth = footerFieldWidth; break;
		case CONTENT: hmapWidth = contentFieldWidth; break;
		default: break;
		}
		if (hmapWidth != null) {
			return hmapWidth.get(fieldNum);
		} else {
			return null;
		}
	}

	Integer getGroupFieldWidth(Integer  fieldNum, NLogPart part){
		HashMap<Integer, Integer> hmapWidth = null;		
		switch(part){
		case HEADER: hmapWidth = headerGroupFieldWidth; break;
		case FOOTER: hmapWidth = footerGroupFieldWidth; break;
		case CONTENT: hmapWidth = contentGroupFieldWidth; break;
		default: break;
		}
		if (hmapWidth != null) {
			return hmapWidth.get(fieldNum);
		} else {
			return null;
		}
	}
	
}
