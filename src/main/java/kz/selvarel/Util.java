package kz.selvarel;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Util {

    /**
     * The document serialized as it stands, so a signature inside it still verifies.
     */
    public static String xmlToString(Document document) throws TransformerException {
        StringWriter writer = new StringWriter();
        // With no stylesheet the transformer copies the tree node for node; a new factory is made
        // on every call.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
