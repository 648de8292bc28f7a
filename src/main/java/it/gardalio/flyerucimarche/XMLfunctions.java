package it.gardalio.flyerucimarche;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every call builds a new DefaultHttpClient. Only IOException is caught, so an HTTP error status
 * still returns its body as text.
 */
public class XMLfunctions {

    // scarica l'indirizzo e ne restituisce il testo, null se la richiesta fallisce
    public static String getXML(String url) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            return EntityUtils.toString(httpClient.execute(new HttpGet(url)).getEntity());
        } catch (IOException e) {
            Log.w("XML", "Richiesta fallita: " + e.getMessage());
            return null;
        }
    }

    // converte la stringa in DOM, null se non e' XML
    public static Document XMLfromString(String xml) {
        try {
            // xml must not be null, or the StringReader throws a NullPointerException that this
            // method does not catch.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.w("XML", "XML non valido: " + e.getMessage());
            return null;
        }
    }

    // testo del primo elemento con quel tag, null se manca
    public static String getValue(Element item, String tag) {
        // Searches all descendants in document order. The factory is not namespace-aware, so the
        // tag is matched by its full name, prefix included.
        NodeList nodes = item.getElementsByTagName(tag);
        return (nodes.getLength() > 0) ? nodes.item(0).getTextContent() : null;
    }
}
