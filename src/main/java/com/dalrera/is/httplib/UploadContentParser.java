/*
 * Pulls an XML envelope out of an HTTP response and maps it onto a new instance of the requested
 * class. parse scans the body for the first line starting with "<s:Envelope", keeps only that line
 * and closes the response stream. It then hands the line to an XML pull parser and binds it
 * through Xml.parseElement with the namespace dictionary set on this parser.
 */
package com.dalrera.is.httplib;

import com.google.api.client.http.HttpParser;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.Types;
import com.google.api.client.xml.Xml;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UploadContentParser implements HttpParser {
	private final static String TAG = "UploadContentParser";
	
	private String mContentType;
	private XmlNamespaceDictionary mNamespaceDictionary;
	
	@Override
	public String getContentType() {
		return mContentType;
	}
	
	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public XmlNamespaceDictionary getNamespaceDictionary() {
		return mNamespaceDictionary;
	}

	public void setNamespaceDictionary(XmlNamespaceDictionary namespaceDictionary) {
		this.mNamespaceDictionary = namespaceDictionary;
	}

	/**
	 * Returns null when no envelope line is found. The envelope must fit on that one line, because
	 * lines after it are never read. XmlPullParserException is rethrown as an IOException with the
	 * original as its cause.
	 */
	@Override
	public <T> T parse(HttpResponse response, Class<T> dataClass) throws IOException {
		T result = null;
		InputStream is = response.getContent();
		String xml = null;
		try{
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = in.readLine()) != null){
				if(line.startsWith("<s:Envelope")){
					xml = line;
					break;
				}
			}
			
		}finally{
			is.close();
		}
		
		if(xml != null && !xml.isEmpty()){
			is = new ByteArrayInputStream(xml.getBytes());
			try{
				result = Types.newInstance(dataClass);
				XmlPullParser parser = Xml.createParser();
				// A null encoding lets the pull parser detect the encoding itself; the bytes come
				// from the platform default charset.
				parser.setInput(is, null);
				Xml.parseElement(parser, result, mNamespaceDictionary, null);
			} catch (XmlPullParserException e) {
				IOException io = new IOException();
				io.initCause(e);
				throw io;			
			}finally{
				is.close();
			}
		}
		
		return result;
	}

}
