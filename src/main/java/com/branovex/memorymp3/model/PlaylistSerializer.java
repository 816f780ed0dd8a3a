/*
 * Converts a Playlist to and from XML, either as a string or as a file in the app's internal files
 * directory. Writing builds a DOM: a playlist root holds duration and shuffle elements plus one
 * track element per song with title, uri, artist, played and playing flags, the list index and,
 * for songs in the history, played_order. Reading walks the same elements with an XmlPullParser,
 * adds tracks in document order, then sorts the collected played_order entries and pushes them so
 * the history is rebuilt from bottom to top. The public methods catch exceptions, print them and
 * return null or write nothing.
 */
package com.branovex.memorymp3.model;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlaylistSerializer {
	
	/**
	 * Any exception is printed and null is returned.
	 */
	public static Playlist loadFromXMLString(String xml) {
		Playlist playlist = null;
		InputStream istream;
		try {
			istream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			playlist = importFromStream(istream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlist;
	}
	
	
	public static Playlist loadFromFile(Context context, String fileName) {
		Playlist playlist = null;
		// Note that this is a file in internal storage (has no path)
		File file = new File(context.getFilesDir(), fileName);
		// A missing file returns null, the same result as a failed parse.
		if (!file.exists()) {			
			return playlist;
		}
		else {
			try {
				FileInputStream fstream = new FileInputStream(file);			
				try {
					playlist = importFromStream(fstream);
				} finally {
					// The stream is closed even when importing throws; the outer catch then prints
					// the exception.
					fstream.close();
				}
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
		return playlist;
	}

	public static void saveToXMLFile(Playlist playlist, String fileName, Context context){
		// A null playlist writes nothing; otherwise any existing file with that name is replaced.
		if(playlist != null){
			// Note that this is a file in internal storage (has no path)
			File file = new File(context.getFilesDir(), fileName);
			try {
				StreamResult streamResult = new StreamResult(file);
				writeXMLDom(playlist, streamResult);
				
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		}
	}

	public static String toXMLString(Playlist playlist) {
		StreamResult streamResult =  new StreamResult(new StringWriter());
		try {
			writeXMLDom(playlist, streamResult);		
		} catch (ParserConfigurationException e) {			
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();			
		}		
		// If writing fails, the string holds whatever was written before the failure, possibly
		// nothing.
		return streamResult.getWriter().toString();
	}

	private static void writeXMLDom(Playlist playlist, StreamResult streamResult) throws ParserConfigurationException,
			TransformerException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();			
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("playlist");
		doc.appendChild(rootElement);
		
		Element durationElement = doc.createElement("duration");
		durationElement.setAttribute("value",  Integer.valueOf(playlist.getDuration()).toString());
		rootElement.appendChild(durationElement);

		Element shuffleElement = doc.createElement("shuffle");
		shuffleElement.setAttribute("value", Boolean.valueOf(playlist.getShuffle()).toString());
		rootElement.appendChild(shuffleElement);				
		
		int i = 0;
		for (Song song : playlist) {            
            Element trackElement = doc.createElement("track");
            
            trackElement.setAttribute("title", song.getTitle());
            trackElement.setAttribute("uri", song.getUri());
            trackElement.setAttribute("artist", song.getArtist());
           
            trackElement.setAttribute("played", Boolean.valueOf(song.getPlayed()).toString());
            trackElement.setAttribute("playing", Boolean.valueOf(song.getPlaying()).toString());           
            // Counts from 0 in iteration order; loading ignores it and relies on document order
            // instead.
            trackElement.setAttribute("index", Integer.valueOf(i++).toString());
            
            // Position in the history stack, 0 being the oldest; songs that are not in the history
            // get no attribute.
            int order = playlist.getPlayedOrder(song);
            if(order != -1)
            	trackElement.setAttribute("played_order", Integer.valueOf(order).toString());
            
            rootElement.appendChild(trackElement);
		}

			
		// Use a Transformer for output
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// Output keeps the XML declaration, is indented and is encoded as UTF-8.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");		
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 		
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		DOMSource source = new DOMSource(doc);
		
		transformer.transform(source, streamResult);
	}

	private static Playlist importFromStream(InputStream istream) throws XmlPullParserException, IOException, IndexOutOfBoundsException {
		Playlist playlist = new Playlist();
		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing is off, so tag and attribute names are compared exactly as written.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding from the stream.
		parser.setInput(istream, null);
		int event;
		LinkedList<PlaylistOrderTuple> playedOrderList = new LinkedList<PlaylistOrderTuple>();
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
            // getName returns null for events that are not tags; name is used only in the
            // START_TAG branch.
            String name = parser.getName();
            switch (event){
                case XmlPullParser.START_DOCUMENT:
                	System.out.println("Start document");
                    break;
                case XmlPullParser.START_TAG:
                	
                	if (name.equals("shuffle")){
	                	int count = parser.getAttributeCount();	               
	                	for (int i = 0; i < count; ++i){
							String attrName = parser.getAttributeName(i);
							if(attrName.equals("value"))
								playlist.setShuffle(Boolean.parseBoolean(parser.getAttributeValue(i)));
						}
                	}                	
                	else if (name.equals("duration")){
	                	int count = parser.getAttributeCount();	               
	                	for (int i = 0; i < count; ++i){
							String attrName = parser.getAttributeName(i);
							if(attrName.equals("value")){
								String value = parser.getAttributeValue(0);
	                			playlist.setDuration(Long.parseLong(value));
							}
						}                	
                	}
                	else if (name.equals("track")){                	
	                	// One Song per track element. Because addSong clears the other playing
	                	// flags whenever it adds a song flagged playing, only the last such track
	                	// keeps its flag.
	                	Song song = new Song();
	                	int count = parser.getAttributeCount();	               
	                	for (int i = 0; i < count; ++i){
							String attrName = parser.getAttributeName(i);
							if(attrName.equals("title"))
								song.setTitle(parser.getAttributeValue(i));
							else if(attrName.equals("uri"))
								song.setUri(parser.getAttributeValue(i));
							else if(attrName.equals("artist"))
								song.setArtist(parser.getAttributeValue(i));
							else if(attrName.equals("played")){
								String value = parser.getAttributeValue(i);
								boolean isPlayed = Boolean.parseBoolean(value);
								song.setPlayed(isPlayed);																
							}
							else if(attrName.equals("playing")){
								String value = parser.getAttributeValue(i);
								boolean isPlaying = Boolean.parseBoolean(value);
								song.setPlaying(isPlaying);
							}
							else if(attrName.equals("played_order")){
								String value = parser.getAttributeValue(i);
								int order = Integer.parseInt(value);
								// Entries of -1 are never turned into tuples.
								if(order != -1)
									playedOrderList.add(new PlaylistOrderTuple(order, song));
							}
						}
	                	playlist.addSong(song);                	
                	}
                    break;
                case XmlPullParser.END_TAG:                   
                    break;
            }
            event = parser.next();
        }
		
		// Example: track A with order 1 and track B with order 0 are pushed as B then A, leaving A
		// on top as the current song. Collections.sort is stable, so equal orders keep their
		// document order.
		Collections.sort(playedOrderList);
		for(PlaylistOrderTuple tuple : playedOrderList)
			playlist.pushPlayedOrder(tuple.getSong());

		return playlist;
	}
}
