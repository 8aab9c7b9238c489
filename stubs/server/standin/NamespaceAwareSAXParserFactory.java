// Stand-in (stubs/): Android's SAX parser (libcore's Expat reader) reports element names as local
// names by default, and the app's XML handlers read them so; it needs natives that don't run here.
// The JDK parser takes its place, set up the same way: namespace-aware unless the app asks otherwise.
// Named in src/test/resources/META-INF/services, so SAXParserFactory.newInstance() returns it.
package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public final class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean aware) {
        jdk.setNamespaceAware(aware);
    }

    @Override
    public boolean isNamespaceAware() {
        return jdk.isNamespaceAware();
    }

    @Override
    public void setValidating(boolean validating) {
        jdk.setValidating(validating);
    }

    @Override
    public boolean isValidating() {
        return jdk.isValidating();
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
