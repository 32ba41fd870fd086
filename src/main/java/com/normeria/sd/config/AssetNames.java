package com.normeria.sd.config;

/**
 * File names, in the assets folder, of the page and category icons that YZYAppWall loads.
 */
public class AssetNames {
	/**
	 * Names run from 0 to count - 1, e.g. "icon_page_0.png" to "icon_page_19.png".
	 */
	public static String[] pageIconNames = names("icon_page_", 20);
	public static String[] categoryIconNames = names("icon_category_", 101);

	private static String[] names(String prefix, int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) names[i] = prefix + i + ".png";
		return names;
	}
}
