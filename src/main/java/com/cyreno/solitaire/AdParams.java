/*
 * Background thread that keeps a string key/value map of ad parameters loaded from XML. Each pass
 * first tries to download the file into private storage and parse it. If that fails it parses the
 * last downloaded copy, and if that also fails it parses the file bundled in assets. SAX callbacks
 * fill a fresh map, which then replaces the published map in one assignment, and listeners may
 * then be notified. The thread starts in the constructor, runs one pass, then waits until wakeup()
 * triggers the next pass. The typed getters read the published map and fall back to the caller's
 * default.
 */
package com.cyreno.solitaire;

import android.content.Context;

import com.cyreno.advertising.ParamListener;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AdParams extends Thread
{
	static final boolean debugging = false;
	
	public final int ERROR = 1;
	public final int KEY = 2;
	public final int VALUE = 3;
	
	public boolean fetching;

	private int state;
	private String temp;
	private String key;
	private String value;
	private final String FILE_NAME = "adParamsDL.xml";
	private final String DEFAULT_FILE_NAME = "adParams.xml";
	public static String WEB_ADDR = "http://ads.cardstudio.example/adparams/";
	/**
	 * Volatile so getters on other threads see the map swapped in by the loader thread; a
	 * published map is not modified afterwards.
	 */
	private volatile HashMap<String, Object> hm;
	/**
	 * This map is filled only by the SAX handler during the current pass.
	 */
	private HashMap<String, Object> loading;
	private List<Object> listeners = new ArrayList<Object>();
	Context con;
	String rawXML;

	/**
	 * The first load starts at once, so a listener added afterwards may miss the first
	 * notification.
	 */
	public AdParams(Context c) {
		con = c;
		hm = new HashMap<String, Object>();
		this.start();
	}

	public synchronized void addListener(ParamListener pl) {
		listeners.add(pl);
	}
	public synchronized void removeListener(ParamListener pl) {
		listeners.remove(pl);
	}
	private synchronized void notifyListeners() {
		Iterator<Object> iter = listeners.iterator();
		while (iter.hasNext()){
			((ParamListener)iter.next()).paramsChanged();
		}
	}
	
	/**
	 * Stored values are always Strings, so the cast holds. A missing key returns defVal.
	 */
	public String getString(Object key, String defVal) {
		String rslt = defVal;
		if (hm != null) {
			String val = (String)hm.get(key);
			if (val != null)
				rslt = val;
		}
		return rslt;
	}
	/**
	 * Only "true" or "false", in any letter case, change the result; a value such as "yes" leaves
	 * defVal.
	 */
	public boolean getBool(Object key, boolean defVal) {
		boolean rslt = defVal;
		if (hm != null) {
			String val = (String)hm.get(key);
			if (val != null) {
				if (val.equalsIgnoreCase("true"))
					rslt = true;
				else if (val.equalsIgnoreCase("false"))
					rslt = false;
			}
		}
		return rslt;
	}
	/**
	 * A non-numeric value such as "abc" or an out-of-range one such as "9999999999" fails to parse
	 * and leaves defVal.
	 */
	public int getInt(Object key, int defVal) {
		int rslt = defVal;
		if (hm != null) {
			String val = (String)hm.get(key);
			if (val != null) {
				try {
					rslt = Integer.parseInt(val);
				} catch (Throwable e) {
				}
			}
		}
		return rslt;
	}
	
	/**
	 * Listeners are notified on the first pass, when the map is still empty, or whenever a
	 * download succeeds. A later pass that falls back to the cache or assets replaces the map
	 * without notifying.
	 */
	private void onResume(){
		boolean newParams = false;
		if (hm.isEmpty()) {
			newParams = true;
		}
		// A new map on each pass means keys removed from the file disappear. If every source
		// fails, getters get an empty map and return defaults.
		loading = new HashMap<String, Object>();
		// try to download param file. Return true if successful
		boolean dwnld = readFromWeb();
		if (!dwnld){
			// if could not download, read from last file downloaded
			boolean readCache = readFromCachedFile();
			if (!readCache){
				// if could not read from cached file, read 
				// from parms file shipped with the app
				readFromLocalFile();
			}
		} else {
			newParams = true;
		}
		hm = loading;
		// if new parameters found, notify all listeners
		// of params just changed
		if (newParams) {
			notifyListeners();
		}
	}
	
	private boolean readFromWeb(){
		String fileName = FILE_NAME;
		String url = WEB_ADDR;
		// If the resource lookup fails, this becomes WEB_ADDR followed by "AndroidSolitaire.xml".
		url += getAppName() + ".xml";
		try {
			// download the file
			boolean rslt = downloadFromURL(url, fileName);
			if (!rslt)
				return false;
		} catch (Throwable t) {
		}
		// return whether could read cached file
		return readFromCachedFile();
	}

	/**
	 * Returns true whenever the file opens, because parseResult swallows its own errors; an empty
	 * or malformed file still counts as read.
	 */
	private boolean readFromCachedFile(){
		boolean rslt = false;
		try {
			InputStream is = con.openFileInput(FILE_NAME);
			parseResult(is);
			is.close();
			rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	
	private void readFromLocalFile(){
		try {
			InputStream is = con.getAssets().open(DEFAULT_FILE_NAME);
			parseResult(is);
			is.close();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * The whole response is buffered in memory before the private file is opened. A failure while
	 * reading therefore leaves the previous cached copy in place.
	 */
	private boolean downloadFromURL(String webUrl, String file) {
		boolean rslt = false;
		try {
			// get the file
			URL url = new URL(webUrl);

			URLConnection ucon = url.openConnection();
			// Disabling caches forces each pass to fetch a fresh copy from the server.
			ucon.setUseCaches(false);

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
 
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			try {
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			FileOutputStream fos = con.openFileOutput(file, Context.MODE_PRIVATE);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
			
			rslt = true;
		} catch (Throwable t) {
		}
		return rslt;
	}
	
	private String getAppName() {
		String name = "AndroidSolitaire";
		try {
			name = con.getString(R.string.adparams_app_name);
		} catch (Throwable e) {
		}
		return name;
	}
	
	/**
	 * Reads the stream until end of file into a buffer that starts at 2048 bytes and doubles when
	 * full. For example, a 5000-byte file grows it 2048→4096→8192. The bytes are decoded with the
	 * platform default charset. It returns null on any exception.
	 */
	private StringReader getStringReader(InputStream in){
		StringReader rslt = null;
		int cnt = 0;
		try {
			int rslt2 = 0;
			int maxSize = 8*256;
			byte[] buff = new byte[maxSize];
			while (rslt2 != -1) {
				if (cnt == buff.length) {
					byte[] bigger = new byte[buff.length * 2];
					System.arraycopy(buff, 0, bigger, 0, cnt);
					buff = bigger;
				}
				rslt2 = in.read(buff, cnt, buff.length - cnt);
				if (rslt2 != -1) {
					cnt += rslt2;
				}
			}
			// a file shorter than three bytes is treated as invalid
			if (cnt < 3) {
				return null;
			}
			String str = new String(buff, 0, cnt);
			rawXML = str;
			rslt = new StringReader(str);
		} catch (Throwable e) {
		}
		return rslt;
	}

	
	private void parseResult(InputStream in){
		// Cleared first so rawXML stays null when the input is too short or unreadable.
		rawXML = null;
		try {
			// Get a SAXParser from the SAXParserFactory.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// turn the stream data into a string reader
			StringReader sr = getStringReader(in);
			if (sr != null) {
				// With namespaces off, element names arrive in the qualified-name argument, which
				// the handler matches on.
				spf.setFeature("http://xml.org/sax/features/namespaces", false);
				spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
				// Get the XMLReader of the SAXParser we created. 
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// never fetch external entities
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// Install a handler that collects the key/value pairs.
				xr.setContentHandler(new DefaultHandler() {
					// the following methods override the default handler
					public void startDocument() throws SAXException {
					}
					// Every start tag resets state and text, so only a key or value element
					// without child elements keeps its text. Any other tag sets state 0, and text
					// is then ignored.
					public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
							state = 0;
							temp = "";
							if (name == null || name.length() == 0) {
								state = ERROR;
								return;
							}
							if (name.equals("key")) {
								state = KEY;
							} else if (name.equals("value")) {
								state = VALUE;
							}
					}
					public void endElement(String uri, String localName, String name) throws SAXException {
						if (name == null || name.length() == 0) {
							state = ERROR;
							return;
						}
						// A value is stored under the most recent key. A value seen before any key
						// is stored under null, and a repeated key keeps its last value.
						if (name.equals("key") && state == KEY) {
							key = temp;
						} else if (name.equals("value") && state == VALUE) {
							value = temp;
							loading.put(key, value);
						}
					}
					// Text can arrive in several chunks that are concatenated. Whitespace-only
					// chunks are skipped until text starts; after that all whitespace is kept, so
					// values are not trimmed.
					public void characters(char ch[], int start, int length) throws SAXException {
						String str = new String(ch, start, length);
						// ignore empty strings before any text
						if (temp.length() > 0 || !str.trim().equals("")){
							if (state == KEY || state == VALUE) {
								temp += str;
							}
						}
					}
					public void endDocument() throws SAXException {
					}
				});

				// Parse the xml data.
				xr.parse(new InputSource(sr));
			}

		} catch (Throwable t) {
		}  
	}

	@Override
	public void run() {

		// Runs one load pass per wakeup, forever. An interrupt also ends the wait and starts
		// another pass.
		while (true) {
			onResume();
			try {
				synchronized(this) {
					this.wait();
				}
			} catch (InterruptedException e) {
			} catch (Throwable e) {
			}
		}
	}
	/**
	 * Notifies only if the thread is already waiting, so a call made during a pass is dropped
	 * rather than queued.
	 */
	public void wakeup() {
		try {
			if (this.getState() == State.WAITING) {
				synchronized(this) {
					this.notify();
				}
			}
		} catch (Throwable e) {
		}

	}
	
}
