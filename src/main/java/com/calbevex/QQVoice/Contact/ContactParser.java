/*
 * Parses a contact XML stream with Android's SAX element listeners into WebContact objects. The
 * listeners pass the current contact and item label to each other through fields, and rely on
 * document order: each contact element creates a contact, its item children add numbers to it, and
 * its end tag appends it to the result list. A parse failure is printed, and whatever was
 * collected so far is returned.
 */
package com.calbevex.QQVoice.Contact;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ContactParser {
	
	private ArrayList<Contact> contacts;
	
	private Contact contact;
	private int resultCode;
	private String type;
	private String number;
	
	/**
	 * Makes a new list on every call; the returned contacts are in document order, not sorted.
	 */
	public ArrayList<Contact> parse(InputStream inStream) {
		this.contacts = new ArrayList<Contact>();
		
		RootElement root = new RootElement("root");

		Element result = root.getChild("result");
		result.setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				// A non-numeric body makes Integer.parseInt throw, which ends the parse in the
				// catch below.
				resultCode =  Integer.parseInt(body);
			}
		});
		
		Element oContact = root.getChild("contact");
		oContact.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				contact = new WebContact();
				String id = attributes.getValue("id");
				String name = attributes.getValue("name");
				
				contact.setID(id);
				contact.setName(name);
			}
		});
		oContact.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				contacts.add(contact);
			}
		});
		Element oNumber = oContact.getChild("item");
		oNumber.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				type = attributes.getValue("name");
			}
		});
		oNumber.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				number = body;
				// The item's name attribute becomes the label and its text becomes the number,
				// with type 0; addNumber flags the number as new, and a repeated number replaces
				// the earlier entry.
				contact.addNumber(0, type, number);	
			}
		});
				
		try {
			Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return contacts;
	}

}
