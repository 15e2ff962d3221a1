/*
 * Turns XML from a file path, an app XML resource or a caller's pull parser into a list that a
 * caller-supplied callback fills. All three parse overloads lead into parseLooper, which walks the
 * pull events with a stack of open tag names. At each start tag it hands the callback the shared
 * list, and at each end tag it hands over the list's last element. A separate static helper reads
 * a modify-time value from the top of an XML file by scanning plain text lines.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each getInstance call builds a new parser holding the given Context; instances share no
 * state.
 */
public class DataXmlParser {
	Context mContext = null;
	String mCurrentTag;
	/**
	 * Held on the instance so the finally in parse(String, ...) can release what
	 * XmlParserInitialize(String) opened; it is cleared afterward so no stale stream carries into
	 * a later call.
	 */
	private FileInputStream mInputStream = null;

	/**
	 * onStart receives the result list itself so an implementation can append an object for the
	 * new element; onText and onEnd receive that list's last element, or null while the list is
	 * empty.
	 */
	public interface XmlParserCallback<T> {
		void onStart(ArrayList list, String tag);
		void onEnd(T data, String tag);
		void onText(T data, String tag, String text);
	}

	private DataXmlParser(Context context) {
		mContext = context;
	}

	public static DataXmlParser getInstance(Context context) {
		return new DataXmlParser(context);
	}

	/**
	 * If the file does not exist, the parser comes back with no input set; if the factory fails,
	 * null comes back and parseLooper turns that into an empty list.
	 */
	private XmlPullParser XmlParserInitialize(String filepath) {
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();

			File file = new File(filepath);
			if (file != null && file.exists()) {
				mInputStream = new FileInputStream(file);
				parser.setInput(mInputStream, "UTF-8");
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return parser;
	}

	private XmlPullParser XmlParserInitialize(int resId) {
		return mContext.getResources().getXml(resId);
	}

	public ArrayList<?> parse(String filepath, XmlParserCallback<?> callback) {
		try {
			return (ArrayList<?>) parseLooper(XmlParserInitialize(filepath), callback);
		} finally {
			com.peldatia.utillity.imageeditor.Util.closeSilently(mInputStream);
			mInputStream = null;
		}
	}
	public ArrayList<?> parse(int resid, XmlParserCallback<?> callback) {
		XmlPullParser parser = XmlParserInitialize(resid);
		try {
			return (ArrayList<?>) parseLooper(parser, callback);
		} finally {
			if (parser instanceof XmlResourceParser) {
				((XmlResourceParser) parser).close();
			}
		}
	}

	public ArrayList<?> parse(XmlPullParser parser, XmlParserCallback<?> callback) {
		return (ArrayList<?>) parseLooper(parser, callback);
	}

	private <T> ArrayList<?> parseLooper(XmlPullParser parser, XmlParserCallback<T> inEvent) {
		if (parser == null) {
			return new ArrayList<T>();
		}

		int eventType = 0;
		String tagName = null;
		ArrayList<T> list= null;
		String tagText = null;
		// Stack of open element names with the innermost at index 0, used to name an end tag when
		// tagName has been cleared.
		ArrayList<String> tags = new ArrayList<String>();

		try {
			eventType = parser.getEventType();
			list = new ArrayList<T>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					tags.add(0, tagName);
					inEvent.onStart(list, tagName);
				} else if (eventType == XmlPullParser.END_TAG) {
					T param = null;
					if (list.size() > 0) {
						param = list.get(list.size() - 1);
					}

					// tagName is cleared at every end tag, so with <a><b>x</b></a> the end of b
					// reports tag b and text x, and the end of a finds tagName null and takes a
					// from tags.get(0).
					String tag = tagName;
					if (tagName == null) {
						tag = tags.get(0);
					}
					if (tagText != null) {
						inEvent.onText(param, tag, tagText);
					}
					inEvent.onEnd(param, tag);
					if (tags.size() > 0) {
						tags.remove(0);
					}
					tagName = null;
					tagText = null;
				} else if (eventType == XmlPullParser.TEXT) {
					// Text is kept only while tagName is set, that is after a start tag and before
					// any end tag, so text between a child's end and its parent's end is dropped.
					if (tagName != null) {
						tagText = parser.getText();
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads up to ten lines looking for one containing <resources>, then checks only the line
	 * right after it for <modify-time>...</modify-time> and passes the trimmed text between the
	 * tags to CommonUtils.toLong; "<modify-time> 1234 </modify-time>" yields "1234". A missing
	 * file, no match or a read error returns 0.
	 */
	public static long getModifyTimeFromXmlFile(String filepath) {
		File file = new File(filepath);
		if (!file.exists()) {
			return 0;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String strLine;
			String startTag = "<modify-time>";
			String endTag = "</modify-time>";
			int lineCnt = 10;
			while ((strLine = br.readLine()) != null && lineCnt-- > 0) {
				if (strLine.indexOf("<resources>") >= 0) {
					strLine = br.readLine();
					if (strLine == null) {
						break;
					}
					int startIdx = strLine.indexOf(startTag);
					if (startIdx >= 0) {
						int endIdx = strLine.indexOf(endTag);
						if (endIdx > startIdx) {
							return CommonUtils.toLong(strLine.substring(startIdx + startTag.length(), endIdx).trim());
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
}
