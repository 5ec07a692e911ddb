/*
 * Contract for parsers that turn an XML input stream into a typed result without declaring checked
 * exceptions.
 */
package com.calbevex.QQVoice.parsers;

import java.io.InputStream;

public abstract class QQVoiceParser<T> {
	
	public abstract T parseXml(InputStream is);

}
