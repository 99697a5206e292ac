/*
 * Saves and restores the state of JavaFX input controls in an XML settings file that is checked
 * against an application id. save walks a node tree depth-first and writes one element for each
 * Pane, TextField, CheckBox or Spinner, named by its runtime simple class name, under appSettings,
 * then the section, then userInterface; other nodes and their subtrees are left out. load and
 * check find the element named after the given parent's class and match its child elements to the
 * parent's handled children by position and name, recursing into panes. load applies the stored
 * values, while check only verifies that they are present. Both sides check the root name and the
 * appId attribute before touching the tree, and parser, XPath and I/O failures are rethrown with
 * the file path in the message.
 */
package shared.fx.settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ControlSettings
{
    // special names of root and ui node of settings tree in XML file
    private final String xmlRootNodeName = "appSettings";
    /**
     * Both names are fixed parts of the file layout: load requires appSettings as the root and
     * save creates both, so renaming either makes existing files fail the format check.
     */
    private final String xmlUiNodeName = "userInterface";

    // target application identifier
    // should be unique for each application sharing the same settings file
    private String appId;

    // config directory
    private Path configDir;

    // config file name
    private String configFileName;


    /**
     * A null appId is stored as an empty string, so it matches only a file whose appId attribute
     * is empty; configDir and configFileName are kept as given and resolved again on each call.
     */
    public ControlSettings(String appId, Path configDir, String configFileName){
        this.appId = (appId == null ? "" : appId);
        this.configDir = configDir;
        this.configFileName = configFileName;
    }

    /**
     * Uses config.xml in a config folder under the process working directory, read from user.dir
     * at construction time; for example, a working directory of /app gives /app/config/config.xml.
     */
    public ControlSettings(String appId){
        Path workingDir = Paths.get(System.getProperty("user.dir"));
        Path configDir = workingDir.resolve("config");
        this.appId = (appId == null ? "" : appId);
        this.configDir = configDir;
        this.configFileName = "config.xml";
    }

    /**
     * Every parse in this class goes through this builder: a file containing a DOCTYPE declaration
     * fails to parse with a SAXException, and comments are dropped so they never appear as child
     * nodes.
     */
    private DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true); // не добавляет комментарии XML в дерево
        // запрет DOCTYPE, чтобы не подгружались внешние сущности
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        return factory.newDocumentBuilder();
    }

    /**
     * Removes whitespace-only text nodes, such as indentation kept from a previously written file,
     * so the indenting transformer in saveToFile lays the tree out from element structure alone.
     */
    private void normalizeDocumentSpace(Document xmlDoc) throws XPathExpressionException{
        // удалим в xmlDoc все узлы типа TEXT, которые содержат только пробелы
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = (NodeList) xPath.evaluate("//text()[normalize-space()='']",
                xmlDoc,
                XPathConstants.NODESET);

        // Remove each node from its parent
        for (int i=0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            node.getParentNode().removeChild(node);
        }
    }

    /**
     * Checks only that the path exists; it neither parses the file nor checks its root or appId.
     */
    public boolean existsFile(){
        Path xmlPath = configDir.resolve(configFileName);
        return Files.exists(xmlPath);
    }

    /**
     * Shared body of load and check. Returns false without throwing when the file is missing, when
     * no stored element matches the parent, or when the stored tree does not match the control
     * tree; throws when the file is not a settings file of this application or cannot be parsed.
     */
    private boolean load (Parent fxParent, String xmlNodeName, boolean checkOnly)
            throws ParserConfigurationException, SAXException,
                   XPathExpressionException, IOException
    {
        Path xmlPath = configDir.resolve(configFileName);

        try {
            if (!Files.exists(xmlPath)) return false;

            // получим список непосредственных дочерних по отношению к fxParent
            // fx-узлов, нужно только для чтения
            List<javafx.scene.Node> fxChildNodes = fxParent.getChildrenUnmodifiable();

            DocumentBuilder docBuilder = createDocumentBuilder();
            // The file is parsed in full on every call; nothing is cached between load, check and
            // save.
            Document doc = docBuilder.parse (xmlPath.toFile());
            doc.normalize ();

            // read the xml model for the XML tree
            Node root = doc.getFirstChild();

            // Only the document's first child is checked, and it must be named appSettings.
            if (!root.getNodeName().equals(xmlRootNodeName)) {
                throw new IOException("Ошибка при чтении настроек из файла "+xmlPath.toString() +
                        ". Неверный формат файла.");
            }

            NamedNodeMap attributes = root.getAttributes();
            Node attr_appId = attributes.getNamedItem("appId");
            // A root without appId, or with a different one, is rejected; with appId app1, a file
            // written for app2 ends here.
            if (attr_appId == null || !attr_appId.getNodeValue().equals(appId)){
                throw new IOException("Ошибка при чтении настроек из файла "+xmlPath.toString() +
                        ". Файл содержит настройки другого приложения.");
            }

            // The stored subtree is found by the parent's own simple class name, which is the
            // element save writes for the parent itself; for example, a VBox parent in section
            // main is looked up as //main//userInterface//VBox, the first such element anywhere
            // below.
            String firstNodeName = fxParent.getClass().getSimpleName();

            XPath xPath = XPathFactory.newInstance().newXPath();
            Element xmlElem = (Element) xPath.evaluate("//"+xmlNodeName+"//"+xmlUiNodeName+"//"+firstNodeName,
                                                                   doc, XPathConstants.NODE);
            // Finding no stored element for this parent is a normal false result, not an error.
            if (xmlElem == null) return false;
            return readXmlSettings (xmlElem, fxChildNodes, checkOnly);
        }
        catch (ParserConfigurationException e){
            // This exception is rebuilt with the original text appended rather than attached as a
            // cause, so the original stack trace is not carried along.
            String msg = "Ошибка инициализации XML-парсера при чтении настроек";
            String msgCause = e.toString();
            if (msgCause != null && !msgCause.isEmpty()) msg += "(" + msgCause +")";
            throw new ParserConfigurationException(msg);
        }
        catch (XPathExpressionException  e){
            // Same rebuilding as above: the original exception's text goes into the message
            // instead of being attached as a cause.
            String msg = "Ошибка при чтении настроек из файла "+xmlPath.toString();
            String msgCause = e.toString();
            if (msgCause != null && !msgCause.isEmpty()) msg += "(" + msgCause +")";
            throw new XPathExpressionException(msg);
        }
        catch (SAXException e){
            throw new SAXException("Ошибка при чтении настроек из файла "+xmlPath.toString(), e);
        }
        catch (IOException e){
            // The format and appId errors thrown inside the try also land here, so they reach the
            // caller wrapped, with the specific reason held in the cause.
            throw new IOException("Ошибка при чтении настроек из файла "+xmlPath.toString(), e);
        }

    }

    /**
     * Applies stored values to the controls in order; if a mismatch is found part way through, the
     * controls matched before it keep the values already set.
     */
    public boolean load (Parent fxParent, String xmlNodeName)
            throws ParserConfigurationException, SAXException,
            XPathExpressionException, IOException
    {
        return load(fxParent, xmlNodeName, false);
    }

    /**
     * Runs the same lookup and matching as load but sets nothing, so true means every required
     * attribute is present; spinner values are not parsed in this mode.
     */
    public boolean check (Parent fxParent, String xmlNodeName)
            throws ParserConfigurationException, SAXException,
            XPathExpressionException, IOException
    {
        return load(fxParent, xmlNodeName, true);
    }


    /**
     * Writes the parent's tree under section xmlNodeName, creating the file and its folders if
     * needed. An existing file must have the appSettings root and this appId, otherwise an
     * IOException is thrown before anything is written.
     */
    public void save (Parent fxParent, String xmlNodeName)
            throws ParserConfigurationException, SAXException,
            XPathExpressionException, IOException
    {
        Path xmlPath = configDir.resolve(configFileName);

        try {
            DocumentBuilder docBuilder = createDocumentBuilder();
            Document doc;


            if (Files.exists(xmlPath)){
                doc = docBuilder.parse (xmlPath.toFile());
                doc.normalize ();

                // read the xml model for the XML tree
                Node root = doc.getFirstChild();

                if (!root.getNodeName().equals(xmlRootNodeName)) {
                    throw new IOException("Ошибка при сохранении настроек в файл "+xmlPath.toString() +
                            ". Файл с таким же именем, но другого формата уже существует." +
                            " Перезапись не возможна.");
                }

                NamedNodeMap attributes = root.getAttributes();
                Node attr_appId = attributes.getNamedItem("appId");
                if (attr_appId == null || !attr_appId.getNodeValue().equals(appId)){
                    throw new IOException("Ошибка при сохранении настроек в файл "+xmlPath.toString() +
                            ". Файл с таким же именем уже существует, но содержит настройки другого приложения."+
                            " Перезапись не возможна.");
                }

                Element rootElem = (Element)root;
                XPath xPath = XPathFactory.newInstance().newXPath();
                // Both lookups take the first match anywhere in the document, so the section and
                // its userInterface element are found by name alone.
                Element oldElem = (Element) xPath.evaluate("//"+xmlNodeName,
                        doc, XPathConstants.NODE);
                Element oldUiElem = (Element) xPath.evaluate("//"+xmlNodeName+"//"+xmlUiNodeName,
                                                             doc, XPathConstants.NODE);
                Element newUiElem = doc.createElement(xmlUiNodeName);

                if(oldElem == null){
                    oldElem = doc.createElement(xmlNodeName);
                    rootElem.appendChild(oldElem);
                }

                if(oldUiElem == null){
                    oldUiElem = doc.createElement(xmlUiNodeName);
                    oldElem.appendChild(oldUiElem);
                }

                // The whole userInterface element is swapped for an empty one before filling, so
                // the section keeps only this parent's tree: saving window A and then window B
                // under the same section leaves only B's settings, while other sections under the
                // root stay as they were.
                oldElem.replaceChild(newUiElem, oldUiElem);

                addToXmlElem(doc, newUiElem, fxParent);
            }
            else{
                // Only the new-file branch creates the folder, since in the other branch the file,
                // and so its folder, already exists.
                if (!Files.exists(configDir)){
                    Files.createDirectories(configDir);
                }

                doc = docBuilder.newDocument();

                // create the xml model for the XML tree
                Element rootElem = doc.createElement(xmlRootNodeName);
                rootElem.setAttribute("appId", appId);
                doc.appendChild(rootElem);

                Element newElem = doc.createElement(xmlNodeName);
                Element newUiElem = doc.createElement(xmlUiNodeName);
                rootElem.appendChild(newElem);
                newElem.appendChild(newUiElem);

                addToXmlElem(doc, newUiElem, fxParent);
            }

            // Both branches write the whole document back in one pass.
            saveToFile(doc, xmlPath.toString());
        }
        catch (ParserConfigurationException e){
            String msg = "Ошибка инициализации XML-парсера при сохранении настроек";
            String msgCause = e.toString();
            if (msgCause != null && !msgCause.isEmpty()) msg += "(" + msgCause +")";
            throw new ParserConfigurationException(msg);
        }
        catch (XPathExpressionException  e){
            String msg = "Ошибка при сохранении настроек в файл "+xmlPath.toString();
            String msgCause = e.toString();
            if (msgCause != null && !msgCause.isEmpty()) msg += "(" + msgCause +")";
            throw new XPathExpressionException(msg);
        }
        catch (SAXException e){
            throw new SAXException("Ошибка при сохранении настроек в файл "+xmlPath.toString(), e);
        }
        catch (IOException e){
            throw new IOException("Ошибка при сохранении настроек в файл "+xmlPath.toString(), e);
        }
    }

    /**
     * The null check turns a missing document into an IOException, like the other write errors
     * below.
     */
    private void saveToFile (Document xmlDoc, String xmlFileName) throws IOException {

        if (xmlDoc == null)
            throw new IOException("XML-документ не сформирован. " +
                    "Запись этого документа в файл "+ xmlFileName + " не произведена.");

        try {
            normalizeDocumentSpace (xmlDoc);
        }
        catch (XPathExpressionException e) {
            throw new IOException("Ошибка форматирования XML-документ. " +
                    "Файл "+ xmlFileName + " не сохранен.", e);
        }

        // write the DOM object to the file
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transf = factory.newTransformer();
            Source source = new DOMSource(xmlDoc);
            Result result = new StreamResult(new File(xmlFileName));

            // Indentation adds only whitespace text, which the reader skips when it walks child
            // elements.
            transf.setOutputProperty(OutputKeys.INDENT, "yes");

            // The StreamResult targets the file by name and overwrites its previous content.
            transf.transform(source, result);
        }
        catch (TransformerConfigurationException | TransformerFactoryConfigurationError e) {
            throw new IOException("Ошибка конфигурации. " +
                    "Файл "+ xmlFileName + " не сохранен.", e);
        }
        catch (TransformerException e) {
            throw new IOException("Ошибка при записи файла "+ xmlFileName, e);
        }
    }

    /**
     * Appends one element for fxNode under xmlParent and, for a pane, recurses into its children
     * in list order; readXmlSettings relies on that order when reading back.
     */
    private void addToXmlElem(Document xmlDoc, Element xmlParent, javafx.scene.Node fxNode){
        if (skipNode(fxNode)) return;

        // The element name is the runtime class's simple name, so a TextField subclass is written
        // under its own name and is read back only into that same class.
        String xmlNodeName = fxNode.getClass().getSimpleName();

        if (fxNode instanceof TextField) {
            Element xmlElem = xmlDoc.createElement(xmlNodeName);
            xmlParent.appendChild(xmlElem);
            TextField textField = (TextField) fxNode;
            xmlElem.setAttribute("text", textField.getText());
        }
        else if (fxNode instanceof CheckBox) {
            Element xmlElem = xmlDoc.createElement(xmlNodeName);
            xmlParent.appendChild(xmlElem);
            CheckBox checkBox = (CheckBox) fxNode;
            // Written as True or False; Boolean.parseBoolean ignores case on load, so these values
            // read back correctly.
            xmlElem.setAttribute("selected", checkBox.isSelected() ? "True" : "False");
            xmlElem.setAttribute("indeterminate", checkBox.isIndeterminate() ? "True" : "False");
        }
        else if (fxNode instanceof Spinner) {
            Spinner<?> spinner = (Spinner<?>) fxNode;
            Object obj = spinner.getValue();
            // Every spinner gets an element, so positions match on load. Only boxed primitive
            // numbers get a value; a spinner holding any other value, or null, writes none.
            Element xmlElem = xmlDoc.createElement(xmlNodeName);
            xmlParent.appendChild(xmlElem);
            if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer || obj instanceof Long
                || obj instanceof Float || obj instanceof Double){
                Number num = (Number) obj;
                xmlElem.setAttribute("value", num.toString());
            }
        }
        else if (fxNode instanceof javafx.scene.layout.Pane) {
            // Any Pane subclass, such as VBox or GridPane, counts here: its handled children are
            // written recursively, and any child that is not handled is left out along with every
            // node below it.
            javafx.scene.layout.Pane fxPane = (javafx.scene.layout.Pane) fxNode;
            List<javafx.scene.Node> fxChildren = fxPane.getChildren();

            Element xmlElem = xmlDoc.createElement(xmlNodeName);
            xmlParent.appendChild(xmlElem);
            for (javafx.scene.Node fxChildNode : fxChildren){
                addToXmlElem(xmlDoc, xmlElem, fxChildNode);
            }
        }
    }

    /**
     * Returns true for anything outside the four handled kinds; writing and reading both call this
     * method, so the two walks skip the same nodes and positions stay aligned.
     */
    private boolean skipNode(javafx.scene.Node fxNode){
        // сохраняем в список настроек только узлы Pane, TextField, CheckBox, Spinner

        if (!(    fxNode instanceof javafx.scene.layout.Pane
                ||fxNode instanceof javafx.scene.control.TextField
                ||fxNode instanceof javafx.scene.control.CheckBox
                ||fxNode instanceof Spinner
        )){
            return true;
        }
        return false;
    }

    /**
     * Walks fxChildNodes and the element children of xmlParent together. It fails if the XML runs
     * out first or a name differs, and ignores extra XML elements after the last handled node; for
     * example, children Label, TextField, CheckBox match elements TextField, CheckBox because the
     * Label is skipped.
     */
    private boolean readXmlSettings (Element xmlParent, List<javafx.scene.Node> fxChildNodes, boolean checkOnly){

        // дочерние XML-элементы сопоставляются с fx-узлами по порядку

        Node xmlChildNode = xmlParent.getFirstChild();
        while (xmlChildNode != null && xmlChildNode.getNodeType() != Node.ELEMENT_NODE){
            // пропускаем узлы, не являющиеся элементами
            xmlChildNode = xmlChildNode.getNextSibling();
        }

        for (javafx.scene.Node fxNode: fxChildNodes) {
            if (skipNode(fxNode)) continue;

            // xmlChildNode is an element or null here, since non-element siblings were skipped
            // beforehand.
            Element childElem = (Element) xmlChildNode;

            if (childElem == null) {
                return false;
            }

            String xmlNodeName = fxNode.getClass().getSimpleName();

            if (!childElem.getNodeName().equals(xmlNodeName)) {
                return false;
            }

            // Panes carry no attributes; only their children are matched.
            if (fxNode instanceof javafx.scene.layout.Pane) {
                javafx.scene.layout.Pane fxPane = (javafx.scene.layout.Pane) fxNode;
                List<javafx.scene.Node> fxPaneChildren = fxPane.getChildren();
                if (!readXmlSettings (childElem, fxPaneChildren, checkOnly)) return false;
            }
            else{
                if (!readXmlSettings (childElem, fxNode, checkOnly)) return false;
            }

            // Moves to the next element sibling, skipping the whitespace text between elements.
            xmlChildNode = xmlChildNode.getNextSibling();
            while (xmlChildNode != null && xmlChildNode.getNodeType() != Node.ELEMENT_NODE){
                // пропускаем узлы, не являющиеся элементами
                xmlChildNode = xmlChildNode.getNextSibling();
            }
        }
        return true;
    }

    /**
     * Called for each matched node that is not a pane; the node's type, already matched by element
     * name, decides which attributes are read.
     */
    private boolean readXmlSettings (Element xmlElem, javafx.scene.Node fxNode, boolean checkOnly){

        NamedNodeMap attributes = xmlElem.getAttributes();

        // Returns false when a required attribute is absent or the node is none of the handled
        // types; a spinner's value is not required. In check mode the attributes are still
        // required but not applied.
        if (fxNode instanceof TextField) {
            Node attr_text = null;
            if ((attr_text = attributes.getNamedItem("text")) != null) {
                if (!checkOnly) {
                    TextField textField = (TextField) fxNode;
                    textField.setText(attr_text.getNodeValue());
                }
                return true;
            }
        }
        else if (fxNode instanceof CheckBox) {
            Node attr_indeterminate = null;
            Node attr_selected = null;
            if ((attr_indeterminate = attributes.getNamedItem("indeterminate")) != null &&
                    (attr_selected = attributes.getNamedItem("selected")) != null
            ) {
                if (!checkOnly) {
                    String indeterminate = attr_indeterminate.getNodeValue();
                    String selected = attr_selected.getNodeValue();
                    // Any text other than true, in any case, parses as false; for example, False
                    // gives false.
                    boolean isIndeterminate = Boolean.parseBoolean(indeterminate);
                    boolean isSelected = Boolean.parseBoolean(selected);
                    CheckBox checkBox = (CheckBox) fxNode;
                    checkBox.setIndeterminate(isIndeterminate);
                    checkBox.setSelected(isSelected);
                }
                return true;
            }
        }
        else if (fxNode instanceof javafx.scene.control.Spinner) {
            Spinner<?> spinner = (Spinner<?>) fxNode;
            // The type to parse into comes from the spinner's current value, not from the file: an
            // Integer spinner showing 5 with a stored value of 12 gets Integer.valueOf("12"), and
            // text that does not parse as that type throws NumberFormatException out of load.
            Object obj = spinner.getValue();
            // A spinner saved without a value (not a number, or null) is left as it is.
            if (attributes.getNamedItem("value") == null) return true;
            // A stored value with a null current value, a non-numeric one, or a Number of a type
            // not listed below falls through to false.
            if (obj instanceof Number){
                Node attr_value = null;
                if ((attr_value = attributes.getNamedItem("value")) != null) {
                    String value = attr_value.getNodeValue();
                    if (obj instanceof Byte){
                        SpinnerValueFactory<Byte> valueFactory = (SpinnerValueFactory<Byte>)spinner.getValueFactory();
                        if (!checkOnly) valueFactory.setValue(Byte.valueOf(value));
                        return true;
                    }
                    else if (obj instanceof Short){
                        SpinnerValueFactory<Short> valueFactory = (SpinnerValueFactory<Short>)spinner.getValueFactory();
                        if (!checkOnly) valueFactory.setValue(Short.valueOf(value));
                        return true;
                    }
                    else if (obj instanceof Integer){
                        SpinnerValueFactory<Integer> valueFactory = (SpinnerValueFactory<Integer>)spinner.getValueFactory();
                        if (!checkOnly) valueFactory.setValue(Integer.valueOf(value));
                        return true;
                    }
                    else if (obj instanceof Long){
                        SpinnerValueFactory<Long> valueFactory = (SpinnerValueFactory<Long>)spinner.getValueFactory();
                        if (!checkOnly) valueFactory.setValue(Long.valueOf(value));
                        return true;
                    }
                    else if (obj instanceof Float){
                        SpinnerValueFactory<Float> valueFactory = (SpinnerValueFactory<Float>)spinner.getValueFactory();
                        if (!checkOnly) valueFactory.setValue(Float.valueOf(value));
                        return true;
                    }
                    else if (obj instanceof Double){
                        SpinnerValueFactory<Double> valueFactory = (SpinnerValueFactory<Double>)spinner.getValueFactory();
                        if (!checkOnly) valueFactory.setValue(Double.valueOf(value));
                        return true;
                    }
                }
            }
        }
        // Reached when a TextField or CheckBox lacks its attributes, or when a spinner's stored
        // value cannot be matched to one of the types above.
        return false;
    }
}
