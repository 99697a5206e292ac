package norrero;

// Элемент текста с доступом к параметрам
//
public class BaseTextElement implements IBaseTextElement
{
    protected String text; // текст
    protected boolean hasBold; // признак жирности шрифта
    protected boolean hasItalic; // признак курсива шрифта
    
    @Override
    public void clear()
    {
        // clear() sets text to "", but before any clear() or assignment text is null.
        this.text="";
        this.hasBold=false;;
        this.hasItalic=false;
    }
    
    @Override
    public String getText()
    {
        return(this.text);
    }
    
    @Override
    public boolean hasBoldFont()
    {
        return(this.hasBold);
    }
    
    @Override
    public boolean hasItalicFont()
    {
        return(this.hasItalic);
    }
}
