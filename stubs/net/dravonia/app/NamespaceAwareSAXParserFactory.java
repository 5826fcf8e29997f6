/*
 * HOST STAND-IN, not app code: Android's default SAX parser, which svg-android uses, reports the
 * local names of elements; the JDK's default one does not unless it is namespace aware, so on the
 * JVM svg-android would find no <svg> element. Surefire names this factory in the system property
 * javax.xml.parsers.SAXParserFactory; it is the JDK's factory with namespaces on.
 */
package net.dravonia.app;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
