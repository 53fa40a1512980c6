package stubs;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the host's native Expat parser, which Robolectric lacks: Xml.parse hands the same
 * ContentHandler to the JDK's SAX parser, namespace-aware as android.sax expects.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
