/*
 * Carries one default list item's texts, image path, fonts and colors for
 * ElipsListDefaultItemLayout.
 */
package com.misatec;

public class ElipsListDefaultItemData {
	public String type;
	public String title;
	public String image;
	
	public String titleFontFamily;
	
	public int titleFontSize;
	
	public int titleColor;
	
	public int titleFontStyle;
	public int titleFontWeight;
	
	public String subtitle;
	public String subtitleFontFamily;
	public int subtitleFontSize;
	public int subtitleColor;
	
	public int subtitleFontStyle;
	public int subtitleFontWeight;
	
	/**
	 * Nonzero means the matching color is used; zero makes the text opaque white.
	 */
	public int titleColorSet;
	public int subtitleColorSet;
	
	public int titleSelectedColor;
	public int subtitleSelectedColor;
	
	public int titleSelectedColorSet;
	public int subtitleSelectedColorSet;
	
	public int height;
	
	/**
	 * Strings start empty, so unfilled fields are not null.
	 */
	public ElipsListDefaultItemData()
	{
		type = "";
		title = "";
		image = "";
		
		titleFontFamily = "";
		subtitle = "";
		subtitleFontFamily = "";
	}
}
