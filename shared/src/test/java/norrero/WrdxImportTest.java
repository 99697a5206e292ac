/*
 * Builds a .docx in memory with Apache POI and writes it to a temp file. Each list gets its own
 * abstract numbering with a format, label text and start value for each level. The file is then
 * read back with WrdxImport, and labels() records each paragraph's numbering level and computed
 * bullet text. The expected list pins how counters advance per level and from the start value. It
 * covers decimal, lower Roman, upper letter, Russian lower and custom-text labels. A plain
 * paragraph reports level -1 and a null label.
 */
package norrero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

class WrdxImportTest {

    @TempDir
    Path dir;

    private XWPFDocument doc = new XWPFDocument();
    private XWPFNumbering numbering = doc.createNumbering();
    /**
     * This counter gives every list() call a distinct abstract numbering id.
     */
    private int abstractNumId = 0;

    /** Список: у каждого уровня формат и текст метки, нумерация с start */
    private BigInteger list(int start, String... formatsAndTexts) {
        CTAbstractNum abstractNum = CTAbstractNum.Factory.newInstance();
        abstractNum.setAbstractNumId(BigInteger.valueOf(abstractNumId++));
        // Arguments come in pairs per level, the format name and then the label text; in lvlText,
        // %1 stands for the level-0 counter and %2 for the level-1 counter, as in OOXML.
        for (int i = 0; i < formatsAndTexts.length; i += 2) {
            CTLvl lvl = abstractNum.addNewLvl();
            lvl.setIlvl(BigInteger.valueOf(i / 2));
            // Every level of one list gets the same start value.
            lvl.addNewStart().setVal(BigInteger.valueOf(start));
            lvl.addNewNumFmt().setVal(STNumberFormat.Enum.forString(formatsAndTexts[i]));
            lvl.addNewLvlText().setVal(formatsAndTexts[i + 1]);
        }
        // The abstract definition is registered first, then a num that refers to it; paragraphs
        // point at the returned num id.
        return numbering.addNum(numbering.addAbstractNum(new XWPFAbstractNum(abstractNum)));
    }

    private void item(BigInteger numId, int level) {
        XWPFParagraph parag = doc.createParagraph();
        parag.createRun().setText("пункт");
        parag.setNumID(numId);
        parag.setNumILvl(BigInteger.valueOf(level));
    }

    /** Уровень и метка каждого абзаца документа */
    private List<String> labels() throws Exception {
        Path file = dir.resolve("list.docx");
        try (OutputStream os = Files.newOutputStream(file)) {
            doc.write(os);
        }
        List<String> labels = new ArrayList<>();
        WrdxImport docx = new WrdxImport();
        docx.open(file.toString());
        // Visits each paragraph once in document order; first() and next() return false when no
        // paragraph remains.
        for (boolean has = docx.first(); has; has = docx.next()) {
            IWrdTextElement text = docx.getTextElement();
            labels.add(text.getNumberingLevel() + " " + text.getBulletText());
        }
        docx.close();
        return labels;
    }

    @Test
    void listLabelsFollowTheLevelFormatAndText() throws Exception {
        BigInteger decimal = list(1, "decimal", "%1.", "decimal", "%1.%2)");
        item(decimal, 0);
        item(decimal, 1);
        item(decimal, 1);
        item(decimal, 0);
        BigInteger roman = list(3, "lowerRoman", "(%1)");
        item(roman, 0);
        item(roman, 0);
        // Start 26 gives Z, and the following values go on as AA and BB.
        BigInteger letters = list(26, "upperLetter", "%1.");
        item(letters, 0);
        item(letters, 0);
        item(letters, 0);
        // Russian lower letters starting from 9 give и, then к for 10.
        BigInteger russian = list(9, "russianLower", "%1)");
        item(russian, 0);
        item(russian, 0);
        BigInteger chapters = list(1, "decimal", "Глава %1", "decimal", "Глава %1.%2");
        item(chapters, 0);
        item(chapters, 1);
        doc.createParagraph().createRun().setText("текст");

        assertEquals(List.of("0 1.", "1 1.1)", "1 1.2)", "0 2.", "0 (iii)", "0 (iv)", "0 Z.", "0 AA.", "0 BB.",
                "0 и)", "0 к)", "0 Глава 1", "1 Глава 1.1", "-1 null"), labels());
    }
}
