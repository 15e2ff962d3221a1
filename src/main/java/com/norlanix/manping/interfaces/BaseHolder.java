/*
 * Holder contract: takes an ItemBase through setData and refreshes itself on update.
 */
package com.norlanix.manping.interfaces;

import com.norlanix.manping.data.ItemBase;

public interface BaseHolder {
	public abstract void update();
	public abstract void setData(ItemBase data);
}
