/*
 * Parses catalogue XML into the app's data objects by passing callbacks to DataXmlParser. The node
 * parse builds a flat list of categories and download items, and the detail parse builds one item
 * detail. Each start tag is looked up in a tag table to pick a field code. The next text event
 * uses that code to set one field on the current object, and then the code is reset so that stray
 * text is ignored. The node parse also records a version number in static state that it resets at
 * the start of each parse, so getLastVersion reflects only the most recent node parse.
 */
package com.norlanix.manping.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.data.ItemDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataXmlHelper {

	private static final String TAG = "DataXmlHelper";
	private static final boolean DBG = false;

	/**
	 * Element names recognised in catalogue XML; the two tables below map them to field codes.
	 */
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_ITEM = "item";
	public static final String TAG_DOWNCOUNT = "downcount";
	public static final String TAG_HITCOUNT = "hitcount";
	public static final String TAG_BRAND = "brand";
	public static final String TAG_PRICE = "price";
	public static final String TAG_RESOURCES = "resources";
	public static final String TAG_ID = "id";
	public static final String TAG_TYPE = "type";
	public static final String TAG_PAGE_TYPE = "page-type";
	public static final String TAG_BAR_TYPE = "bar-type";
	public static final String TAG_KEY = "key";
	public static final String TAG_TITLE = "title";
	public static final String TAG_SUMMARY = "summary";
	public static final String TAG_ORDER = "order";
	public static final String TAG_COMMENT = "comment";
	public static final String TAG_MODIFY_TIME = "modify-time";
	public static final String TAG_VERSION = "version";
	public static final String TAG_SNAPSHOT = "snapshot";
	public static final String TAG_SMALL_ICON = "small-icon";
	public static final String TAG_CATEGORY_INCLUDE = "category-include";
	public static final String TAG_FILTER_INCLUDE = "filter-include";
	public static final String TAG_FILTER_KEY = "filter-key";
	public static final String TAG_ICON = "icon";
	public static final String TAG_USAGE_URL = "usage-url";
	public static final String TAG_URL = "url";
	public static final String TAG_FILE_SIZE = "file-size";
	public static final String TAG_EXTEND_COMMAND = "extend-command";

	public static final String TAG_NOTIFY_EVENT = "notify-event";

	public static final String TAG_CLIENT = "client";
	public static final String TAG_ITEMINFO = "iteminfo";

	/**
	 * Codes that link a tag to the field it fills. Only equality matters, and every code is
	 * distinct. DATA_TYPE_BASE (0) matches no case in either switch, so it also works as a "no
	 * field" marker.
	 */
	private static final int DATA_TYPE_INVALID = -1;
	private static final int DATA_TYPE_BASE = 0;
	private static final int DATA_TYPE_CATEGORY = DATA_TYPE_BASE + 14;
	private static final int DATA_TYPE_ITEM = DATA_TYPE_BASE + 15;
	private static final int DATA_TYPE_DOWNCOUNT = DATA_TYPE_BASE + 11;
	private static final int DATA_TYPE_HITCOUNT = DATA_TYPE_BASE + 25;
	private static final int DATA_TYPE_BRAND = DATA_TYPE_BASE + 27;
	private static final int DATA_TYPE_PRICE = DATA_TYPE_BASE + 26;
	private static final int DATA_TYPE_ID = DATA_TYPE_BASE + 1;
	private static final int DATA_TYPE_MODIFY_TIME = DATA_TYPE_BASE + 6;
	private static final int DATA_TYPE_KEY = DATA_TYPE_BASE + 2;
	private static final int DATA_TYPE_PAGE_TYPE = DATA_TYPE_BASE + 18;
	private static final int DATA_TYPE_BAR_TYPE = DATA_TYPE_BASE + 19;
	private static final int DATA_TYPE_TITLE = DATA_TYPE_BASE + 4;
	private static final int DATA_TYPE_SUMMARY = DATA_TYPE_BASE + 5;
	private static final int DATA_TYPE_ORDER = DATA_TYPE_BASE + 10;
	private static final int DATA_TYPE_CATEGORY_INCLUDE = DATA_TYPE_BASE + 21;
	private static final int DATA_TYPE_FILTER_INCLUDE = DATA_TYPE_BASE + 22;
	private static final int DATA_TYPE_FILTER_KEY = DATA_TYPE_BASE + 23;
	private static final int DATA_TYPE_SMALL_ICON = DATA_TYPE_BASE + 20;
	private static final int DATA_TYPE_IMAGE = DATA_TYPE_BASE + 3;
	private static final int DATA_TYPE_USAGE_URL = DATA_TYPE_BASE + 9;
	private static final int DATA_TYPE_RES_URL = DATA_TYPE_BASE + 8;
	private static final int DATA_TYPE_COMMENT = DATA_TYPE_BASE + 16;
	private static final int DATA_TYPE_ITEMINFO = DATA_TYPE_BASE + 17;
	private static final int DATA_TYPE_RES_SIZE = DATA_TYPE_BASE + 12;
	private static final int DATA_TYPE_COMMAND = DATA_TYPE_BASE + 24;
	private static final int DATA_TYPE_REFERENCE = DATA_TYPE_BASE + 13;

	private static final String[] mReplaceStrings = { "{%26}", "&" };
	/**
	 * Tag table for the category and item tree. Lookups scan it in order and take the first match,
	 * and each tag name appears only once.
	 */
	private static final DataType.StringTag[] mTreeNodeStringTags = {
			new DataType.StringTag(DATA_TYPE_CATEGORY, TAG_CATEGORY),
			new DataType.StringTag(DATA_TYPE_ITEM, TAG_ITEM),
			new DataType.StringTag(DATA_TYPE_ID, TAG_ID),
			new DataType.StringTag(DATA_TYPE_KEY, TAG_KEY),
			new DataType.StringTag(DATA_TYPE_ORDER, TAG_ORDER),
			new DataType.StringTag(DATA_TYPE_PAGE_TYPE, TAG_PAGE_TYPE),
			new DataType.StringTag(DATA_TYPE_BAR_TYPE, TAG_BAR_TYPE),
			new DataType.StringTag(DATA_TYPE_IMAGE, TAG_ICON),
			new DataType.StringTag(DATA_TYPE_TITLE, TAG_TITLE),
			new DataType.StringTag(DATA_TYPE_SUMMARY, TAG_SUMMARY),
			new DataType.StringTag(DATA_TYPE_MODIFY_TIME, TAG_MODIFY_TIME),
			new DataType.StringTag(DATA_TYPE_SMALL_ICON, TAG_SMALL_ICON),
			new DataType.StringTag(DATA_TYPE_CATEGORY_INCLUDE, TAG_CATEGORY_INCLUDE),
			new DataType.StringTag(DATA_TYPE_FILTER_INCLUDE, TAG_FILTER_INCLUDE),
			new DataType.StringTag(DATA_TYPE_FILTER_KEY, TAG_FILTER_KEY),
			new DataType.StringTag(DATA_TYPE_RES_URL, TAG_URL),
			new DataType.StringTag(DATA_TYPE_DOWNCOUNT, TAG_DOWNCOUNT),
			new DataType.StringTag(DATA_TYPE_HITCOUNT, TAG_HITCOUNT),
			new DataType.StringTag(DATA_TYPE_RES_SIZE, TAG_FILE_SIZE),
			new DataType.StringTag(DATA_TYPE_COMMAND, TAG_EXTEND_COMMAND),
			new DataType.StringTag(DATA_TYPE_PRICE, TAG_PRICE),
			new DataType.StringTag(DATA_TYPE_BRAND, TAG_BRAND) };
	/**
	 * Tag table for item-detail files. "snapshot" maps to the image code, which the detail parser
	 * treats as a snapshot image.
	 */
	private static final DataType.StringTag[] mTreeLeafStringTags = {
			new DataType.StringTag(DATA_TYPE_ITEMINFO, TAG_ITEMINFO),
			new DataType.StringTag(DATA_TYPE_ID, TAG_ID),
			new DataType.StringTag(DATA_TYPE_USAGE_URL, TAG_USAGE_URL),
			new DataType.StringTag(DATA_TYPE_IMAGE, TAG_SNAPSHOT),
			new DataType.StringTag(DATA_TYPE_COMMENT, TAG_COMMENT) };

	/**
	 * Version read during the last node parse; it stays 0 if that parse found no version element.
	 */
	private static long mCurrentVersion = 0;

	/**
	 * Linear scan of the node table. Unknown tags and null give DATA_TYPE_INVALID (-1), which
	 * selects no field.
	 */
	private static int findNodeDataType(String tagName) {
		for (int i = 0; i < mTreeNodeStringTags.length; ++i) {
			if (mTreeNodeStringTags[i].tag.equals(tagName)) {
				return mTreeNodeStringTags[i].code;
			}
		}
		return DATA_TYPE_INVALID;
	}

	/**
	 * Same scan over the detail table, which has its own smaller set of tags.
	 */
	private static int findLeafDataType(String tagName) {
		for (int i = 0; i < mTreeLeafStringTags.length; ++i) {
			if (mTreeLeafStringTags[i].tag.equals(tagName)) {
				return mTreeLeafStringTags[i].code;
			}
		}
		return DATA_TYPE_INVALID;
	}

	/**
	 * Stream-based parser that is namespace-aware and decodes the input as UTF-8. The caller keeps
	 * ownership of the stream and closes it.
	 */
	private static XmlPullParser getXmlParser(InputStream in)
			throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(in, "UTF-8");
		return xpp;
	}

	/**
	 * Returns the parser for a compiled XML resource. If the lookup fails, for example because the
	 * id is unknown, the exception is printed and null is returned.
	 */
	private static XmlPullParser getXmlParser(Context context, int xmlResourceId) {
		try {
			return context.getResources().getXml(xmlResourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static long getLastVersion() {
		return mCurrentVersion;
	}

	/**
	 * Opens the file at xmlPath and parses it. If opening the file or setting up the parser fails,
	 * the exception is printed and a null parser is passed on.
	 */
	public static ArrayList<ItemBase> parseNodeItemXml(Context context,
			String xmlPath) {
		XmlPullParser xppParser = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(xmlPath));
			xppParser = getXmlParser(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		try {
			return parseNodeItemXml(context, xppParser);
		} finally {
			// Runs even when parsing throws, so the file stream is released; in is null if the
			// open failed.
			com.peldatia.utillity.imageeditor.Util.closeSilently(in);
		}
	}

	/**
	 * Parses a compiled XML resource, and closes the resource parser once parsing ends.
	 */
	public static ArrayList<ItemBase> parseNodeItemXml(Context context,
			int xmlResourceId) {
		XmlPullParser xppParser = getXmlParser(context, xmlResourceId);
		try {
			return parseNodeItemXml(context, xppParser);
		} finally {
			if (xppParser instanceof XmlResourceParser) {
				((XmlResourceParser) xppParser).close();
			}
		}
	}

	/**
	 * The core node parse resets the version first and then drives DataXmlParser. onStart appends
	 * a new Category or DownloadItem to the list it is given. onText fills in the object the
	 * parser passes back. onEnd drops any item that the brand check rejected.
	 */
	public static ArrayList<ItemBase> parseNodeItemXml(Context context,
			XmlPullParser xppParser) {
		mCurrentVersion = 0;
		return (ArrayList<ItemBase>) DataXmlParser.getInstance(context).parse(
				xppParser, new DataXmlParser.XmlParserCallback<ItemBase>() {
					// Item whose brand failed the check. It is removed at the next start or end
					// event, not at once.
					ItemBase skipItem = null;
					ArrayList mData = null;

					// Removes the pending rejected item from the list last seen in onStart, then
					// clears the marker so the item is removed only once.
					private void removeSkipItem() {
						if (skipItem != null) {
							mData.remove(skipItem);
							skipItem = null;
						}
					}

					// Field code chosen by the latest start tag and used up by the next text
					// event.
					int dataType = DATA_TYPE_BASE;

					@Override
					public void onStart(ArrayList data, String nodeTag) {
						dataType = findNodeDataType(nodeTag);
						// mData has to be set before removeSkipItem runs, so that the removal
						// targets the list this parse is filling.
						mData = data;
						removeSkipItem();
						if (dataType == DATA_TYPE_CATEGORY) {
							ItemBase item = new Category("");
							// Default page types: categories start as LIST and items as APKITEM. A
							// later page-type element can override them.
							item.setPageType(DataType.PageType.LIST.ordinal());
							data.add(item);
						} else if (dataType == DATA_TYPE_ITEM) {
							ItemBase item = new DownloadItem();
							item.setPageType(DataType.PageType.APKITEM.ordinal());
							data.add(item);
						}
					}

					@Override
					public void onText(ItemBase object,
							String currentNodeTag, String nodeText) {
						if (object != null) {
							// Debug log for any text that starts with "Icon ".
							if (nodeText.startsWith("Icon ")) {
								CommonUtils.LOGI(nodeText);
							}
							switch (dataType) {
							case DATA_TYPE_ID:
								// The text must be a decimal integer. A NumberFormatException from
								// parseInt is not caught here, and the same holds for order,
								// filter-key, the counts and price.
								object.setId(Integer.parseInt(nodeText));
								break;
							case DATA_TYPE_KEY:
								object.setKey(nodeText);
								break;
							case DATA_TYPE_IMAGE:
								nodeText = StringHelper
										.replaceStrings(nodeText);
								// An icon reference with an @ prefix becomes a file name, for
								// example "@home" becomes "home.png".
								object.setIcon(chopAt(nodeText));
								break;
							case DATA_TYPE_TITLE: {
								nodeText = StringHelper
										.replaceStrings(nodeText);
								// A resource reference is resolved to its string. If the lookup
								// returns null, the raw text is kept as the title.
								if (StringHelper.isResource(nodeText)) {
									String resText = ResourceManager
											.getResourceString(nodeText);
									if (resText != null) {
										object.setTitle(resText);
									} else {
										object.setTitle(nodeText);
									}
								} else {
									object.setTitle(nodeText);
								}
								break;
							}
							case DATA_TYPE_SUMMARY: {
								nodeText = StringHelper
										.replaceStrings(nodeText);
								// Same resolution and fallback as for the title.
								if (StringHelper.isResource(nodeText)) {
									String resText = ResourceManager
											.getResourceString(nodeText);
									if (resText != null) {
										object.setSummary(resText);
									} else {
										object.setSummary(nodeText);
									}
								} else {
									object.setSummary(nodeText);
								}
								break;
							}
							case DATA_TYPE_MODIFY_TIME:
								object.setModifyTime(nodeText);
								break;
							case DATA_TYPE_PAGE_TYPE:
								// Only non-negative page types are applied; otherwise the default
								// set in onStart stays.
								int pageType = DataType.toPageType(nodeText);
								if (pageType >= 0) {
									object.setPageType(pageType);
								}
								break;
							case DATA_TYPE_BAR_TYPE:
								int barType = DataType.toBarType(nodeText);
								// The bar type must be positive, so a result of zero or less
								// leaves the show style unchanged.
								if (barType > 0) {
									object.setShowStyle(barType);
								}
								break;
							case DATA_TYPE_RES_URL:
								nodeText = StringHelper
										.replaceStrings(nodeText);
								// Type-specific fields are set only when the object has the
								// matching class. A tag on the wrong kind of object is ignored
								// without notice.
								if (object instanceof DownloadItem) {
									((DownloadItem) object).setUrl(nodeText);
								}
								break;
							case DATA_TYPE_ORDER:
								if (object instanceof Category) {
									((Category) object).setOrder(Integer
											.parseInt(nodeText));
								}
								break;
							case DATA_TYPE_SMALL_ICON:
								nodeText = StringHelper
										.replaceStrings(nodeText);
								if (object instanceof Category) {
									((Category) object)
											.setSmallIcon(chopAt(nodeText));
								}
								break;
							case DATA_TYPE_CATEGORY_INCLUDE:
								// Unlike the cases around it, this sets the raw text on any
								// object, whatever its class.
								object.setSmallIconList(nodeText);
								break;
							case DATA_TYPE_FILTER_INCLUDE:
								// 处理/过滤筛选数据
								if (object instanceof DownloadItem) {
									((DownloadItem) object).setFilter(nodeText);
								}
								break;
							case DATA_TYPE_FILTER_KEY:
								if (object instanceof Category) {
									((Category) object).setFilterId(Integer
											.parseInt(nodeText));
								}
								break;
							case DATA_TYPE_COMMAND:
								nodeText = StringHelper
										.replaceStrings(nodeText);
								if (object instanceof Category) {
									// The extend-command text is stored as generic data, and only
									// on categories.
									object.setData(nodeText);
								}
								break;
							case DATA_TYPE_DOWNCOUNT:
								if (object instanceof DownloadItem) {
									((DownloadItem) object)
											.setDownloadCount(Integer
													.parseInt(nodeText));
								}
								break;
							case DATA_TYPE_HITCOUNT:
								if (object instanceof DownloadItem) {
									((DownloadItem) object)
											.setHitCount(Integer
													.parseInt(nodeText));
								}
								break;
							case DATA_TYPE_RES_SIZE:
								if (object instanceof DownloadItem) {
									((DownloadItem) object)
											.setFileSize(nodeText);
								}
								break;
							case DATA_TYPE_PRICE:
								if (object instanceof DownloadItem) {
									((DownloadItem) object).setPrice(Integer
											.parseInt(nodeText));
								}
								break;
							case DATA_TYPE_BRAND:
								// A failed brand check marks the object for removal. It stays in
								// the list until the next start or end event.
								if (!BrandUtil.check(nodeText)) {
									skipItem = object;
								}
								break;
							}
						} else {
							// Text that arrives with no current object: a version element (matched
							// case-insensitively) sets the static version. parseLong throws on
							// text that is not numeric.
							if (currentNodeTag != null
									&& currentNodeTag
											.equalsIgnoreCase(TAG_VERSION)) {
								mCurrentVersion = Long.parseLong(nodeText);
							}
						}
						// The reset means text that follows without a new start tag sets no field.
						dataType = DATA_TYPE_BASE;
					}

					@Override
					public void onEnd(ItemBase object, String nodeTag) {
						// A closing tag flushes any rejected item, for example when brand is the
						// last child of its item.
						removeSkipItem();
						if ((object != null) && !nodeTag.equals(TAG_CATEGORY)
								&& nodeTag.equals(TAG_ITEM)) {
						}
					}
				});
	}

	/**
	 * Parses an item-detail file by path. Each iteminfo start tag adds a new ItemDetail, and only
	 * the first one is returned, or null when there is none.
	 */
	public static ItemDetail parseItemInfosXml(Context context, String xmlPath) {
		ArrayList<ItemDetail> list = (ArrayList<ItemDetail>) DataXmlParser
				.getInstance(context).parse(xmlPath,
						new DataXmlParser.XmlParserCallback<ItemDetail>() {

							int dataType = DATA_TYPE_BASE;

							@Override
							public void onStart(ArrayList data, String nodeTag) {
								dataType = findLeafDataType(nodeTag);
								if (dataType == DATA_TYPE_ITEMINFO) {
									data.add(new ItemDetail());
								}
							}

							@Override
							public void onText(ItemDetail object,
									String currentNodeTag, String nodeText) {
								if (object != null) {
									// Unlike the node parser, every text here passes through
									// replaceStrings before the switch.
									nodeText = StringHelper
											.replaceStrings(nodeText);
									switch (dataType) {
									case DATA_TYPE_ID:
										object.setId(Integer.parseInt(nodeText));
										break;
									case DATA_TYPE_USAGE_URL:
										object.setUsagePageUrl(nodeText);
										break;
									case DATA_TYPE_IMAGE:
										// Plain text is kept as an image URL. A resource reference
										// becomes a Drawable when it resolves, and otherwise its
										// resource path string is stored.
										if (!StringHelper.isResource(nodeText)) {
											// is url
											object.addImage(nodeText);
										} else {
											Drawable drawable = ResourceManager
													.getResourceDrawable(nodeText);
											if (drawable == null) {
												object.addImage(StringHelper
														.toResourcePath(nodeText));
											} else {
												object.addImage(drawable);
											}
										}
										break;
									case DATA_TYPE_COMMENT:
										// A resource comment is replaced by its looked-up string,
										// with no fallback to the raw text.
										if (!StringHelper.isResource(nodeText)) {
											object.setComment(nodeText);
										} else {
											object.setComment(ResourceManager
													.getResourceString(nodeText));
										}
										break;
									}
								}
								// The reset to INVALID has the same effect as BASE: later text
								// with no new start tag sets nothing.
								dataType = DATA_TYPE_INVALID;
							}

							@Override
							public void onEnd(ItemDetail object,
									String nodeTag) {

							}
						});
		return list.size() > 0 ? list.get(0) : null;
	}

	public static String chopAt(String image) {
		if (image.startsWith("@")) {
			if (image.endsWith(".png")) {
				image = image.substring(1);
			} else {
				image = image.substring(1);
				image = image + ".png";
			}
		}
		return image;
	}
}
