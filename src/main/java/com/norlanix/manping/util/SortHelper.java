/*
 * Sorts lists of ItemBase in place in one of two orders: newest by modify time, or most popular by
 * hit count, with depend pages always ahead of the rest. Each order has a plain-list form and an
 * adapter form; the adapter form sorts the adapter's items and then tells the adapter to refresh.
 * doSort maps a SORT_TYPE constant to the matching method, and checkDepender is the first key of
 * every comparator.
 */
package com.norlanix.manping.util;

import com.norlanix.manping.data.DataType;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.DownloadItemAdapter;
import com.norlanix.manping.data.ItemBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortHelper {
    /**
     * With SORT_TYPE_NONE, or any value other than the two below, doSort leaves the items as they
     * are.
     */
    public static final int SORT_TYPE_NONE = 0;
    public static final int SORT_TYPE_NEWEST = 1;
    public static final int SORT_TYPE_POPULAR = 2;

    /**
     * Returns 0 when both or neither item is a depend page; otherwise the depend item goes first.
     */
    private static int checkDepender(ItemBase lhs, ItemBase rhs) {
        // dependers are sorted before other items
        if (lhs.getPageType() == DataType.PageType.DEPEND.ordinal()) {
            // Page types are matched against the ordinal of DataType.PageType.DEPEND, so
            // getPageType is expected to return that enum's ordinal; two depend pages tie here,
            // letting the next key order them.
            return rhs.getPageType() == DataType.PageType.DEPEND.ordinal() ? 0 : -1;
        } else if (rhs.getPageType() == DataType.PageType.DEPEND.ordinal()) {
            return 1;
        }
        return 0;
    }

    /**
     * After the depend pages, orders by descending modify time, with the newest first.
     */
    public static void doSortNewest(ArrayList<ItemBase> list) {
        // A null list is skipped; Collections.sort is stable, so items with equal keys keep their
        // previous relative order.
        if (list != null) {
            Collections.sort(list, new Comparator<ItemBase>() {

                @Override
                public int compare(ItemBase lhs, ItemBase rhs) {
                    int result = checkDepender(lhs, rhs);
                    if (result == 0) {
                        // Explicit comparisons avoid the overflow that subtracting two long times
                        // could cause, and the signs are inverted so the larger time comes first;
                        // e.g. times 5, 9, 7 sort to 9, 7, 5.
                        if (lhs.getModifyTime() < rhs.getModifyTime()) {
                            result = 1;
                        } else if (lhs.getModifyTime() > rhs.getModifyTime()) {
                            result = -1;
                        } else {
                            result = 0;
                        }
                    }
                    return result;
                }

            });
        }
    }

    /**
     * Applies the same order to adapter.getItems() in place; a null adapter does nothing.
     */
    public static void doSortNewest(DownloadItemAdapter adapter) {
        if (adapter != null) {
        	Collections.sort(adapter.getItems(), new Comparator<ItemBase>() {

                @Override
                public int compare(ItemBase lhs, ItemBase rhs) {
                    int result = checkDepender(lhs, rhs);
                    if (result == 0) {
                        if (lhs.getModifyTime() < rhs.getModifyTime()) {
                            result = 1;
                        } else if (lhs.getModifyTime() > rhs.getModifyTime()) {
                            result = -1;
                        } else {
                            result = 0;
                        }
                    }
                    return result;
                }

            });
        	// Runs after the sort so that views bound to the adapter redraw in the new order;
        	// calling it earlier would show the old order.
        	adapter.notifyDataSetChanged();
        }
    }

    /**
     * After the depend pages, orders by descending hit count. Hit counts are compared only when
     * both items are DownloadItems; other pairs compare equal and keep their order.
     */
    public static void doSortPopular(ArrayList<ItemBase> list) {
        // e.g. hit counts 10, 300, 42 sort to 300, 42, 10; a null list is skipped.
        if (list != null) {
            Collections.sort(list, new Comparator<ItemBase>() {

                @Override
                public int compare(ItemBase lhs, ItemBase rhs) {
                    int result = checkDepender(lhs, rhs);
                    if (result == 0) {
                        // Both casts need DownloadItem on each side; this check keeps other
                        // ItemBase types from throwing ClassCastException.
                        if (lhs instanceof DownloadItem && rhs instanceof DownloadItem) {
                            int lhitCount = ((DownloadItem)lhs).getHitCount();
                            int rhitCount = ((DownloadItem)rhs).getHitCount();
                            if (lhitCount < rhitCount) {
                                result = 1;
                            } else if (lhitCount > rhitCount) {
                                result = -1;
                            } else {
                                result = 0;
                            }
                        }
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Adapter form of the popular order: it sorts getItems() in place and then refreshes the
     * adapter.
     */
    public static void doSortPopular(DownloadItemAdapter adapter) {
        if (adapter != null) {
            Collections.sort(adapter.getItems(), new Comparator<ItemBase>() {

                @Override
                public int compare(ItemBase lhs, ItemBase rhs) {
                    int result = checkDepender(lhs, rhs);
                    if (result == 0) {
                        if (lhs instanceof DownloadItem && rhs instanceof DownloadItem) {
                            int lhitCount = ((DownloadItem)lhs).getHitCount();
                            int rhitCount = ((DownloadItem)rhs).getHitCount();
                            if (lhitCount < rhitCount) {
                                result = 1;
                            } else if (lhitCount > rhitCount) {
                                result = -1;
                            } else {
                                result = 0;
                            }
                        }
                    }
                    return result;
                }
            });
            adapter.notifyDataSetChanged();
        }
    }
    
	/**
	 * Dispatcher for plain lists: SORT_TYPE_NEWEST and SORT_TYPE_POPULAR select the matching sort.
	 */
	public static void doSort(int sortType, ArrayList<ItemBase> list) {
		if (sortType == SORT_TYPE_NEWEST) {
			doSortNewest(list);
		} else if (sortType == SORT_TYPE_POPULAR) {
			doSortPopular(list);
		}
	}

	/**
	 * Same mapping for an adapter; for other types neither a sort nor notifyDataSetChanged runs.
	 */
	public static void doSort(int sortType, DownloadItemAdapter adapter) {
		if (sortType == SORT_TYPE_NEWEST) {
			doSortNewest(adapter);
		} else if (sortType == SORT_TYPE_POPULAR) {
			doSortPopular(adapter);
		}
	}

}
