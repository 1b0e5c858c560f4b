/*
 * Holds one drawer row's title, subtitle, icon resource and numeric id, as read by DrawerAdapter.
 */
package com.selrevo.gigato.market;

class DrawerItem {

	String title;
	String subtitle;
	int iconResId;
	int itemId;

	public DrawerItem(int itemId, String title, String subtitle, int iconResId) {
		this.itemId = itemId;
		this.title = title;
		this.subtitle = subtitle;
		this.iconResId = iconResId;
	}

}
