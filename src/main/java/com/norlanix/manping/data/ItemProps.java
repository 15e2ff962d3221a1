/*
 * Pairs a key with an icon id and colour. Keys match without regard to case, and a colour of 0
 * counts as unset.
 */
package com.norlanix.manping.data;

/**
 * 项属性：键、图标与颜色
 *
 */
public class ItemProps {
	public String key;
	public int icon;
	public int color;

	public ItemProps(String k) {
		key = k;
		icon = 0;
		color = 0;
	}

	public ItemProps(String k, int ico, int clr) {
		key = k;
		icon = ico;
		color = clr;
	}

	public boolean equals(String otherKey) {
		return (key != null) && (key.equalsIgnoreCase(otherKey));
	}
	
	public boolean isValidColor(){
		return color != 0;
	}

}
