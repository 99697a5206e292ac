/*
 * Wraps one paragraph of a binary Word document as a text element. Its text loses a single
 * trailing carriage return. A list paragraph that comes with a numbering state also gets its
 * bullet or number text and its list level.
 */
package norrero;

import org.apache.poi.hwpf.converter.AbstractWordUtils;
import org.apache.poi.hwpf.usermodel.HWPFList;
import org.apache.poi.hwpf.usermodel.Paragraph;

public class WrdhTextElement
extends WrdhBaseTextElement<Paragraph>
implements IWrdTextElement
{
	private String bulletText;
	private int numberingLevel;
	
  public WrdhTextElement (Paragraph parag, AbstractWordUtils.NumberingState numberingState)
	{
  	super (parag);
  	assigNumbering (parag, numberingState);
	}

	@Override
	public String getBulletText()
	{
		return bulletText;
	}

	@Override
	public int getNumberingLevel()
	{
		return numberingLevel;
	}
	
	@Override
	protected void assigTextStr (Paragraph parag)
	{
    this.text = parag.text();
    // уберем заключительный символ возврата каретки
    if (text.endsWith("\r"))
    	text = text.substring(0, text.length () - 1);
	}
	
	private void
	assigNumbering (Paragraph parag, AbstractWordUtils.NumberingState numberingState)
	{
		if (parag.isInList() & numberingState != null)
		{ 
	    HWPFList list = parag.getList();
	    numberingLevel = parag.getIlvl ();
	    // The caller's numbering state is passed to getBulletText together with the paragraph's
	    // list and level, and one trailing tab after the label is cut off.
	    bulletText = AbstractWordUtils.getBulletText(numberingState, list, (char)parag.getIlvl());
	    if (bulletText.endsWith("\t"))
	    	bulletText = bulletText.substring(0, bulletText.length() - 1);
		}
		else
		{
			// A non-list paragraph, or a null numbering state, leaves bullet text null and level
			// -1.
			bulletText = null;
			numberingLevel = -1;
		}
	}
}
