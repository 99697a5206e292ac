/*
 * Builds a text element from a Word paragraph: it copies the paragraph text, sets bold and italic
 * flags when any run carries them, and, for a numbered paragraph, renders the list label shown
 * before it. The label is built from the level's number format and level text, found through the
 * document's numbering definitions. Counter values come from a WrdNumberingState that the caller
 * passes in and that is shared between elements. A paragraph without a numbering level clears that
 * shared state, so the order in which paragraphs are built matters, and format errors are
 * swallowed, leaving the label empty.
 */
package norrero;

import java.math.BigInteger;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;

import string_utils.RomanArabic;

public class WrdxTextElement extends BaseTextElement implements IWrdTextElement {

    /**
     * Rendered list label; null when the paragraph has no numbering level, empty when it is
     * numbered but the label could not be built.
     */
    private String                bulletText;
    /**
     * Zero-based list level taken from the paragraph, or -1 when the paragraph is not numbered.
     */
    private int                   numberingLevel;

    /**
     * Counter state shared with the other elements built by the caller; read while rendering
     * labels and cleared by unnumbered paragraphs.
     */
    private WrdNumberingState    numberingState;

    /**
     * Numbering is resolved last; unlike the two earlier steps it reads and may change the shared
     * counter state.
     */
    public WrdxTextElement(XWPFParagraph parag, WrdNumberingState numberingState) {
        this.numberingState = numberingState;
        assigTextStr(parag);
        assigTextAttr(parag);
        assigNumbering(parag);
    }

    private void assigTextAttr(final XWPFParagraph parag) {
        // Flags start false and turn true once any run is bold or italic, so a single formatted
        // run marks the whole paragraph.
        hasBold = false;
        hasItalic = false;
        final List<XWPFRun> chrRunList = parag.getRuns();
        for (final XWPFRun chrRun : chrRunList) {
            if(chrRun.isBold()) {
                hasBold = true;
            }
            if(chrRun.isItalic()) {
                hasItalic = true;
            }
        }

    }


    private void assigTextStr(final XWPFParagraph parag) {
        text = parag.getText();
    }

    @Override
    public String getBulletText() {
        return bulletText;
    }

    @Override
    public int getNumberingLevel() {
        return numberingLevel;
    }

    /**
     * Builds bulletText from the level text, replacing each %n placeholder with the counter for
     * level n rendered in numFormat. A null format or null level text gives an empty label. For
     * example, level text "%1.%2." with counters 3 and 1 in decimal and no start value gives
     * "3.1.".
     */
    private void setBulletTextText(final BigInteger startNum, final String numFormat, final String numLvlText) throws IllegalArgumentException {
        if(numFormat == null || numLvlText == null) {
            bulletText = "";
            return;
        }

        String prefix;
        // Splitting on % leaves each placeholder as a token that begins with its level digits,
        // followed by any literal text up to the next %.
        final StringTokenizer numLvlTokenizer = new StringTokenizer(numLvlText, "%");
        final int lvlTokenCount = numLvlTokenizer.countTokens();
        // Level text made only of % signs yields no tokens and so an empty label.
        if(lvlTokenCount == 0) {
            bulletText = "";
            return;
        }
        else {
            final StringBuilder sb = new StringBuilder();
            prefix = "";
            while(numLvlTokenizer.hasMoreElements()) {
                final String lvlToken = numLvlTokenizer.nextToken();
                if(!lvlToken.isEmpty()) {
                    // A token that does not start with a digit is literal text. It is kept as
                    // prefix and written once, before the next placeholder.
                    if(!Character.isDigit(lvlToken.charAt(0))) {
                        prefix = lvlToken;
                        continue;
                    }
                    else {
                        // A stored prefix is written here, just before the placeholder value; a
                        // prefix with no later placeholder never reaches the label.
                        if(!prefix.isEmpty()) {
                            sb.append(prefix);
                            prefix = "";
                        }
                    }

                    // Strips the leading digits so the rest is the postfix; for token "2)" the
                    // postfix is ")" and the level number is 2, which becomes index 1 below.
                    final String postfix = lvlToken.replaceFirst("\\d+", "");
                    // Placeholder numbers are one-based while state levels are zero-based. A digit
                    // run too large for int throws NumberFormatException, an
                    // IllegalArgumentException that assigNumbering catches.
                    int lvl;
                    if(postfix.isEmpty()) {
                        lvl = Integer.valueOf(lvlToken) - 1; 
                    }
                    else {
                        final String strLvl = lvlToken.substring(0, lvlToken.length() - postfix.length());
                        lvl = Integer.valueOf(strLvl) - 1; // из 1-го в 0-ой
                    }






                    // A level with no counter value contributes no number, though its postfix is
                    // still appended below.
                    BigInteger value = numberingState.getValue(lvl);
                    if(value != null) {
                        // The level's start value is added to the counter, so a counter of 1 with
                        // start 1 renders as 2.
                        if(startNum != null) {
                            value = value.add(startNum); // wordx почему-то присваивает "startOverride" и "start" также в 1а
                        }
                        switch(numFormat) {
                        case "decimal":
                            sb.append(value.toString());
                            break;



                        case "upperRoman":
                        case "lowerRoman":
                            // intValue keeps only the low 32 bits of a large counter; a null
                            // result from the converter appends nothing.
                            final String roman = RomanArabic.intToRoman(value.intValue());
                            if(roman != null) {
                                if(numFormat.equals("lowerRoman")) {
                                    sb.append(roman.toLowerCase());
                                }
                                else {
                                    sb.append(roman); // просто добавляем
                                }
                            }
                            break;

                        case "lowerLetter":
                        case "upperLetter":
                            /*
                             * К сожалению, в W-x не проходят такие - весьма убогие:
                             * 
                             *  - Вариант со строго как в Белоруссии - а,б,...,аа,аб
                             *  
                             *  - Вариант как в офисе. Берутся последовательно для startOverride = 28:  
                             *                                                Z  (1-й)
                             *                                                AA
                             *                                                AB
                             *   
                             *  - Вариант как в офисе, если есть override. Берутся, начиная с A до  Z  (  26 штук)
                             *                                            etc  до ZZ (  26 + 26*26 штук)
                             */
                            
                            checkLetterValue(value);
                            // Letters cover 1 to 26; above that, count + 1 copies of the letter at
                            // the remainder position are written.
                            BigInteger capacity = new BigInteger("26");
                            char ch0 = numFormat.equals("upperLetter") ? 'A' : 'a';

                            if(value.compareTo(capacity) > 0) {  // > - к примеру, 26 - соответствует "z" и в одну букву (чего и "надо") и поэтому не идем сюда (2 буквы нельзя) 

                                // For value 28: count 1 and offset 2, giving "BB". For 52 the zero
                                // remainder becomes offset 26 with count 1, giving "ZZ".
                                long count = value.divide(capacity).longValue();
                                int offset = value.remainder(capacity).intValue();
                                if(offset == 0) { // кратное значение - последняя буква алфавита
                                    offset = capacity.intValue();
                                    count--;
                                }

                                final char ch1 = (char) (ch0 + offset - 1); 
                                for(long i = count; i >= 0; --i) {
                                    sb.append(ch1);
                                }
                            }
                            else {
                                // Values 1 to 26 map to a single letter: 1 gives A and 26 gives Z.
                                final char ch2 = (char) (ch0 + (value.intValue() - 1)); 
                                sb.append(ch2);
                            }
                            break;



                        case "russianLower":
                        case "russianUpper":
                            checkLetterValue(value);
                            // Same repeat scheme as the Latin letters, but with 29 positions.
                            // Position p maps to ch0 + p - 1 up to 9 and is pushed one further
                            // from 10 to 25, two further at 26 and three further above, so value
                            // 10 gives ch0 + 10.
                            capacity = new BigInteger("29");
                            char ch0_ru = numFormat.equals("russianUpper") ? 'А' : 'а';

                            // 'Ё' - в LibreOffice особые операции !!!

                            final int offset1 = 9;
                            final int offset2 = 25;
                            final int offset3 = 26;

                            // поэтому точно также как с английскими (как в офисе / белорусской):
                            if(value.compareTo(capacity) > 0) {

                                // Value 30 gives count 1 and offset 1, so two copies of the first
                                // letter; 58 gives offset 29 with count 1.
                                long count = value.divide(capacity).longValue();
                                int offset = value.remainder(capacity).intValue();
                                if(offset == 0) { // кратное значение - последняя буква алфавита
                                    offset = capacity.intValue();
                                    count--;
                                }

                                char ch1; 
                                if(offset <= offset1) {
                                    ch1 = (char) (ch0_ru + offset - 1);
                                }
                                else if(offset <= offset2) {
                                    ch1 = (char) (ch0_ru + offset);
                                }
                                else if(offset <= offset3) {
                                    ch1 = (char) (ch0_ru + offset + 1);
                                }
                                else {
                                    ch1 = (char) (ch0_ru + offset + 2);
                                }

                                for(long i = count; i >= 0; --i) {
                                    sb.append(ch1);
                                }
                            }
                            else {
                                // A single letter for values up to 29, using the same shifted
                                // mapping.
                                final int intValue = value.intValue();
                                char ch2;
                                if(intValue <= offset1) {
                                    ch2 = (char) (ch0_ru + intValue - 1);
                                }
                                else if(intValue <= offset2) {
                                    ch2 = (char) (ch0_ru + intValue);
                                }
                                else if(intValue<= offset3) {
                                    ch2 = (char) (ch0_ru + intValue + 1);
                                }
                                else {
                                    ch2 = (char) (ch0_ru + intValue + 2);
                                }

                                sb.append(ch2);
                            }                            
                            break;
                            

                        default:
                            // The label is cleared before throwing, so it stays empty after the
                            // caller catches the exception.
                            bulletText = "";
                            throw new IllegalArgumentException("Нумерация типа " + numFormat + " не поддерживается");
                        }
                    }

                    // The postfix is appended even when the level had no counter value.
                    if(!postfix.isEmpty()) {
                        sb.append(postfix);
                    }
                }
                // Reassigned after every token, so the final value holds every token processed.
                bulletText = sb.toString();
            }
        }   
    }

    /**
     * Rejects counters above Short.MAX_VALUE before letter rendering and clears the label; this
     * caps the repeat loop at about 1,260 copies for Latin letters.
     */
    private void checkLetterValue(final BigInteger value) throws IllegalArgumentException {
        if(value.compareTo(BigInteger.valueOf(Short.MAX_VALUE)) > 0) {
            bulletText = "";
            throw new IllegalArgumentException("Номер " + value + " вне допустимого диапазона");
        }
    }

    /**
     * Resolves the label through the chain of numbering id, abstract numbering and level
     * definition. Any missing link or out-of-range level returns early, leaving bulletText empty.
     */
    private void assigNumbering(XWPFParagraph parag) {
        final BigInteger bigNumLevel = parag.getNumIlvl();

        if(bigNumLevel != null) {
            numberingLevel = bigNumLevel.intValue();
            bulletText = "";
            
            final XWPFNumbering numbering = parag.getDocument().getNumbering();

            final BigInteger numId = parag.getNumID();

            if(numId != null && numbering != null && numbering.numExist(numId)) {
                final BigInteger abstrNumId = numbering.getAbstractNumID(numId);
                if(abstrNumId != null) {
                    final XWPFAbstractNum abstrNum = numbering.getAbstractNum(abstrNumId);
                    if(abstrNum == null) {
                        return;
                    }
                    final CTAbstractNum ctAbstrNum = abstrNum.getCTAbstractNum();
                    // Guards getLvlArray, which needs an index below the level count.
                    if(ctAbstrNum == null || numberingLevel < 0 || numberingLevel >= ctAbstrNum.sizeOfLvlArray()) {
                        return;
                    }
                    final CTLvl ctLvl = ctAbstrNum.getLvlArray(numberingLevel);
                    final CTDecimalNumber ctStartNum = ctLvl.getStart();

                    // A missing start element means no start offset is added during rendering.
                    final BigInteger startNum = ctStartNum != null ? ctStartNum.getVal() : null;
                    final String numFormat = parag.getNumFmt();
                    final String numLvlText = parag.getNumLevelText();

                    // Called before rendering, so any change it makes to the shared state is
                    // visible to getValue; a null result skips rendering and leaves the label
                    // empty.
                    final BigInteger nextNum = numberingState.nextOffset(numId, numberingLevel); // !!! пусть хоть где-то будет берем с приращением
                    if(nextNum != null) {
                        // The catch also covers NumberFormatException from a malformed level
                        // number and the range check on letter values.
                        try {
                            setBulletTextText(startNum, numFormat, numLvlText);
                        } catch (IllegalArgumentException e) {
                            // неподдерживаемый тип нумерации - bulletText остается пустым
                        }
                    }
                }
            }
        }
        else {
            bulletText = null;   // а чтобы бросалось в глаза
            // -1 marks an unnumbered paragraph for callers of getNumberingLevel.
            numberingLevel = -1; 
            numberingState.clear(); // очищаем numbering state если параграф не нумерованный
        }

    }

}
