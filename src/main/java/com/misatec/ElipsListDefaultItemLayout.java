/*
 * Builds the row view for a list item from ElipsListDefaultItemData. The type string picks one of
 * four arrangements of an optional image, a title and a subtitle inside a horizontal row. The
 * constructor stores the data and fills null texts with empty strings. It then builds the views
 * once, using the list width for padding and column widths. Each text is an ElipsLabel styled from
 * the data's font, size and color fields.
 */
package com.misatec;

import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ElipsListDefaultItemLayout extends ElipsListItemLayout {

	private ElipsListDefaultItemData _defItemData;
	
	private ImageView _image;
	private ElipsLabel _title, _subtitle;
	private LinearLayout _itemView, _textView;
	
	public ElipsListDefaultItemLayout(ElipsListAdapter adapter, ElipsListDefaultItemData dfData, int listWidth) {
		super(ElipsPort.elipsSurfaceView.getContext(), adapter);
		_defItemData = new ElipsListDefaultItemData();
		initDefData(dfData);
		createDefItemView(listWidth);
	}
	
	/**
	 * Keeps the caller's object itself and replaces a null title, subtitle or font family with an
	 * empty string; type and image are left as given.
	 */
	public void initDefData(ElipsListDefaultItemData dfdata)
	{
		_defItemData = dfdata;
		if(_defItemData.title == null)
			_defItemData.title = "";
		if(_defItemData.subtitle == null)
			_defItemData.subtitle = "";
		if(_defItemData.titleFontFamily == null)
			_defItemData.titleFontFamily = "";
		if(_defItemData.subtitleFontFamily == null)
			_defItemData.subtitleFontFamily = "";
	}
		
	private void createDefItemView(int lstWidth)
	{
		removeAllViews();
		setPadding(2, 2, 2, 2);
		
		_itemView = new LinearLayout(getContext());
		_itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_itemView.setPadding(2, 2, 2, 2);
		_itemView.setGravity(Gravity.CENTER_VERTICAL);
		
		_textView = new LinearLayout(getContext());
		_textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_textView.setOrientation(LinearLayout.HORIZONTAL);
		_textView.setGravity(Gravity.CENTER_VERTICAL);
		
		// Horizontal text padding is a fortieth of the list width, so a 400-pixel list pads by 10.
		int padX = lstWidth/40;
		int rendId = getRendererId();
		// A type matching no renderer gives 0, which adds no image or labels and leaves only the
		// empty containers.
		switch(rendId)
		{
		case 1:
			//add image:
			_image = makeImage();
			if(_image != null) {
				_image.setPadding(padX, 2, 2, 2);
				_itemView.addView(_image);
			}
			
			//add single title:
			_title = makeTitle(1);
			_title.setPadding(padX, 2, 2, 2);
			_textView.addView(_title);
			break;
		// Renderer 2 stacks the title above the subtitle in a vertical column beside the image.
		case 2:
			_textView.setOrientation(LinearLayout.VERTICAL);
			_textView.setGravity(Gravity.TOP);
			_textView.setPadding(2, 2, 2, 2);
			
			//add image:
			_image = makeImage();
			if(_image != null) {
				_image.setPadding(padX, 2, 2, 2);
				_itemView.addView(_image);
			}
			
			//add 2 stacked titles:
			_title = makeTitle(1);
			_title.setGravity(Gravity.TOP);
			_title.setPadding(padX, 2, 2, 2);
			_textView.addView(_title);
			
			_subtitle = makeTitle(2);
			if(_subtitle != null) {
				_subtitle.setPadding(padX, 2, 2, 2);
				_textView.addView(_subtitle);
			}
			break;
		// Renderer 3 splits the width in half, with the title left-aligned and the subtitle
		// right-aligned.
		case 3:
			_textView.setGravity(Gravity.LEFT);
			
			//add 2 side-by-side titles:
			_title = makeTitle(1);
			_title.setLayoutParams(new LinearLayout.LayoutParams(lstWidth/2, LinearLayout.LayoutParams.WRAP_CONTENT));
			_title.setGravity(Gravity.LEFT);
			_title.setPadding(padX, 2, 2, 2);
			_textView.addView(_title);
			
			_subtitle = makeTitle(2);
			if(_subtitle != null) {
				_subtitle.setLayoutParams(new LinearLayout.LayoutParams(lstWidth/2, LinearLayout.LayoutParams.WRAP_CONTENT));
				_subtitle.setPadding(2, 2, padX, 2);
				_subtitle.setGravity(Gravity.RIGHT);
				_textView.addView(_subtitle);
			}
			break;
		// Renderer 4 gives the title a right-aligned first third and lets the subtitle fill the
		// rest.
		case 4:
			_textView.setGravity(Gravity.LEFT);
			
			//add 2 side-by-side titles:
			_title = makeTitle(1);
			_title.setPadding(padX, 2, 2, 2);
			_title.setLayoutParams(new LinearLayout.LayoutParams(lstWidth/3, LinearLayout.LayoutParams.WRAP_CONTENT));
			_title.setGravity(Gravity.RIGHT);
			_textView.addView(_title);
			
			_subtitle = makeTitle(2);
			if(_subtitle != null) {
				_subtitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				_subtitle.setPadding(2, 2, 2, 2);
				_subtitle.setGravity(Gravity.LEFT);
				_textView.addView(_subtitle);
			}
			break;
		}
		
		_itemView.addView(_textView);

		// flush view:
		super.addView(_itemView);
	}
	
	/**
	 * Matches the type string exactly; any other text maps to 0.
	 */
	public int getRendererId()
	{
		return
				_defItemData.type.equals("DefaultListItemRenderer1") ? 1 :
				_defItemData.type.equals("DefaultListItemRenderer2") ? 2 :
				_defItemData.type.equals("DefaultListItemRenderer3") ? 3 :
				_defItemData.type.equals("DefaultListItemRenderer4") ? 4 : 0;
	}
	
	/**
	 * Argument 1 reads the title fields and 2 the subtitle fields. Sizes of 0 or less fall back to
	 * 17 for the title and 12 for the subtitle.
	 */
	private ElipsLabel makeTitle(int ttl)
	{
		String tt = "";
		String ff = "";
		int clr = -1;
		int clrSet = 0;
		int fst = -1;
		int fwd = -1;
		int fsz = -1;
		switch(ttl)
		{
		case 1:
			tt = _defItemData.title;
			ff = _defItemData.titleFontFamily;
			clr = _defItemData.titleColor;
			clrSet = _defItemData.titleColorSet;
			fst = _defItemData.titleFontStyle;
			fwd = _defItemData.titleFontWeight;
			fsz = _defItemData.titleFontSize;
			if(fsz <= 0)
				fsz = 17;//default font size.
			break;
		case 2:
			tt = _defItemData.subtitle;
			ff = _defItemData.subtitleFontFamily;
			clr = _defItemData.subtitleColor;
			clrSet = _defItemData.subtitleColorSet;
			fst = _defItemData.subtitleFontStyle;
			fwd = _defItemData.subtitleFontWeight;
			fsz = _defItemData.subtitleFontSize;
			if(fsz <= 0)
				fsz = 12;//default font size.
			break;
		}
		ElipsLabel lbl = new ElipsLabel(getContext(), true);
		lbl.setText(tt);
		
		// A color whose set flag is off becomes opaque white. Otherwise alpha is forced to
		// opaque, so 0 gives black.
		if(clrSet != 0)
			clr |= 0xFF000000;
		else clr =  0xFFFFFFFF;
		lbl.setTextColor(ColorStateList.valueOf(clr));
		
		if(ff.length() <= 0)
			ff = "default";
		lbl.setFontFamily(ff);
		
		// Only the value 1 turns on italic or bold, and styles are applied before the size is set.
		if(fst == 1)
			lbl.setItalic(true);
		if(fwd == 1)
			lbl.setBold(true);
		
		lbl.applyStyles();
		
		// The size is passed as text and also used as the desired width.
		lbl.setFontSize(""+fsz);
		lbl.setDesiredWidth(fsz);
		lbl.applyFontSize();
		return lbl;
		
	}
	
	private ImageView makeImage()
	{
		ImageView img = null;
		// ignore missing or too short image paths
		if(_defItemData.image != null && _defItemData.image.length() > 4)
		{
			img = new ImageView(getContext());
			// The path is resolved through ElipsPort.getFullPath and shown at the bitmap's own
			// size.
			img.setImageDrawable(new BitmapDrawable(ElipsPort.getFullPath(_defItemData.image)));
			img.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return img;
	}
	
	
}
