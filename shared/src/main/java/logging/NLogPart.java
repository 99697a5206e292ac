package logging;

/**
 * Sections of the log and of each group. CONTENT holds the records.
 */
public enum NLogPart {
	/*Секции журнала/протокола*/
	HEADER,
	FOOTER,
	CONTENT
}
