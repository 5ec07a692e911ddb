package com.calbevex.QQVoice;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The host's part: Robolectric has no native Expat behind android.util.Xml.parse, so the JDK's
 * SAX parser serves the app's android.sax handlers.
 */
@Implements(Xml.class)
public class ShadowXmlParse {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(in);
		source.setEncoding(encoding == Xml.Encoding.UTF_8 ? "UTF-8" : encoding.name());
		reader.parse(source);
	}
}
