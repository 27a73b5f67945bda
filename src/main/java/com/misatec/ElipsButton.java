/*
 * Provides a button whose font family, size, bold and italic settings are recorded by setters that
 * only raise dirty flags, and are applied together when applyStyles runs. Font resolution first
 * looks in a static map of registered font files keyed by family plus a style suffix, and
 * otherwise falls back to stock Android typefaces created from the family name. Measured text
 * width and height are cached and dropped whenever a style change is applied. Touches are handed
 * to ElipsPort, which can call back into callSuperTouch for the stock button handling.
 */
package com.misatec;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ElipsButton extends Button implements ElipsNativeDataHandler, ElipsNativeTouchHandler
{
	/**
	 * Kept as a string and parsed only in applyFontSize; it starts empty so the constructor's
	 * first setFontSize call always differs and marks the size dirty.
	 */
	protected String _fontSize = "";
	protected String _fontFamily = "";
	protected boolean _bold;
	protected boolean _italic;
	/**
	 * Passed unchanged to ElipsPort.manageTouchEvent on every touch.
	 */
	private boolean isLastPositionOut = false;
	protected UnderlineSpan underliner;
	/**
	 * True when the current typeface was created from the family name rather than loaded from a
	 * registered file; it decides which style applyFont passes to setTypeface.
	 */
	protected boolean _systemFont;
	/**
	 * The dirty flags are raised by the setters only when a value actually changes and cleared by
	 * the apply methods, so repeated applyStyles calls with no changes do no work.
	 */
	protected boolean _isFontSizeDirty;
	protected boolean _isFontDirty;
	/**
	 * -1 means not measured yet; getTextWidth and getTextHeight recompute lazily when they see it.
	 */
	protected int _textWidth = -1;
	protected int _textHeight = -1;
	protected int _elipsNativeData;
	protected boolean _embeddedFontIsDegraded;
	public int touchScreenUserData;

	// Map to hold registered fonts
	protected static Map<String,String> fontMap = new HashMap<String,String>();
	
	/**
	 * Only family and size differ from the field defaults, so only they are marked dirty; nothing
	 * takes effect until applyStyles is called.
	 */
	public ElipsButton(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		
		setFontFamily("default");
		setFontSize("10");
		setBold(false);
		setItalic(false);
		setSystemFont(true);
	}
	
	public void applyStyles()
	{
		boolean needReset = false;
		
		needReset = applyFont();
		// The |= operator does not short-circuit, so the size is applied even when the font
		// already changed.
		needReset |= applyFontSize();
		if (needReset)
		{
			resetTextSize();
		}
	}
	
	protected boolean applyFont()
	{
		boolean needReset = false;
		
		if (_isFontDirty)
		{
			_isFontDirty = false;
			Typeface typeface;
			int style;

			// A registered font file wins; a null result means no usable file, so the family name
			// is handed to Typeface.create with the requested style.
			typeface = applyEmbedFont();
			if (typeface == null)
			{
				// Try Android defaults
				if (isBold()) 
				{
					if (isItalic())
					{
						typeface = Typeface.create(_fontFamily, Typeface.BOLD_ITALIC);
					}
					else
					{
						typeface = Typeface.create(_fontFamily, Typeface.BOLD);
					}
					
				} 
				else
				{
					if (isItalic())
					{
						typeface = Typeface.create(_fontFamily, Typeface.ITALIC);
					}
					else
					{
						typeface = Typeface.create(_fontFamily, Typeface.NORMAL);
					}
				}
				setTypeface(typeface);
				setSystemFont(true);
			}
			else
			{
				setTypeface(typeface);
				setSystemFont(false);
			}

			// A stock typeface gets the requested style through setTypeface(typeface, style),
			// which lets TextView simulate bold or italic the typeface lacks; a file-loaded
			// typeface is set as NORMAL, so no synthetic style is added even when a degraded file
			// was chosen.
			if (_systemFont)
			{
				typeface = getTypeface();
				// Fix style
				if (isItalic()) 
				{
					if (!isBold())
					{
						style = Typeface.ITALIC;
					}
					else
					{
						style = Typeface.BOLD_ITALIC;
					}
				} 
				else
				{
					if (!isBold())
					{
						style = Typeface.NORMAL;
					}
					else
					{
						style = Typeface.BOLD;
					}
				}
				if (typeface == null)
				{
					typeface = Typeface.create(Typeface.DEFAULT, style);
					setTypeface(typeface);
				}
				else
				{
					typeface = Typeface.create(typeface, style);
					setTypeface(typeface,style);
				}
			}
			else
			{
				typeface = Typeface.create(getTypeface(), Typeface.NORMAL);
				setTypeface(typeface,Typeface.NORMAL);
			}
			
			needReset = true;
		}
		
		return needReset;
	}
	
	public boolean applyFontSize ()
	{
		float realSize;
		
		boolean needReset = false;

		if (_isFontSizeDirty)
		{
			// The flag is cleared before parsing, so an unparsable string such as "abc" keeps the
			// old size and is not retried until a different string is set.
			_isFontSizeDirty = false;
			// The font size is a raw pixel value
			try
			{
				realSize = Float.parseFloat(getFontSize());
			}
			catch (NumberFormatException e)
			{
				return needReset;
			}
			// Example: "12" gives a text size of 12 raw pixels, not scaled by screen density.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize);
			
			needReset = true;
		}
		
		return needReset;
	}
	
	public void setFontSize(String fontSize)
	{
		if (!_fontSize.equals(fontSize))
		{
			_isFontSizeDirty = true;
			_fontSize = fontSize;
		}
	}
	
	public String getFontSize()
	{
		return _fontSize;
	}
	
	public void setFontFamily(String fontFamily)
	{
		if (!_fontFamily.equals(fontFamily))
		{
			_fontFamily = fontFamily;
			_isFontDirty = true;
		}
	}
	
	public String getFontFamily()
	{
		return _fontFamily;
	}
	
	public void setItalic(boolean italic)
	{
		if (italic != _italic)
		{
			_italic = italic;
			_isFontDirty = true;
		}
	}
	
	private void setSystemFont(boolean system)
	{
		_systemFont = system;
	}
	
	public void setBold(boolean bold)
	{
		if (bold != _bold)
		{
			_bold = bold;
			_isFontDirty = true;
		}
	}
	
	/**
	 * The span covers only the text present at call time, and isUnderlined reports just whether a
	 * span object is held.
	 */
	public void setUnderline(boolean isUnderline)
	{
        if ( isUnderline )
        {
			underliner = new UnderlineSpan();
               SpannableString ss = new SpannableString(this.getText());
               ss.setSpan(underliner, 0, ss.length(), 0);
               this.setText(ss);
		}
        else
        {
               SpannableString ss = new SpannableString(this.getText());
               ss.removeSpan(underliner);
               this.setText(ss);
			underliner = null;
        }
	}
	
	public boolean isUnderlined()
	{
        return ( underliner != null );
	}
	
	public boolean isBold()
	{
		return _bold;
	}
	
	public boolean isItalic()
	{
		return _italic;
	}
	
	protected Typeface applyEmbedFont()
	{
		 Typeface typeface = null;
		 String fontFilePath = null;
		 
		 // The key is family plus suffix; family "Sans" with bold and italic looks up "Sans-bi".
		 if ((fontFilePath = getFontFilePath(isBold(), isItalic())) != null)
		 {
			 // Found font in map
			 _embeddedFontIsDegraded = false;
		 }
		 else
		 {
			 // Fallback order: bold-italic tries bold, then italic, then normal; bold alone or
			 // italic alone goes straight to normal.
			 _embeddedFontIsDegraded = true;
			 
			 // Check for a degraded style (bold italic degrades to bold, then italic, then normal)
			 if (isBold() && isItalic())
			 {
				 if ((fontFilePath = getFontFilePath(true, false)) == null)
				 {
					 if ((fontFilePath = getFontFilePath(false, true)) == null)
					 {
						 fontFilePath = getFontFilePath(false, false);
					 }
				 }
			 }
			 else
			 {
				 // Try to get normal style font
				 fontFilePath = getFontFilePath(false, false);
			 }
		 }
		 
		 if (fontFilePath != null)
		 {
			 // The fallback path is stored under the exact style key, so the next lookup for this
			 // style hits directly and is no longer counted as degraded.
			 if (_embeddedFontIsDegraded)
			 {
				 registerFont(null, getFontFamily(), fontFilePath, isBold(), isItalic());
			 }
			 
			 // Registered paths are appended to the elips_fs folder under ElipsPort.appDir, so
			 // "/fonts/a.ttf" becomes appDir + "/elips_fs/fonts/a.ttf"; a missing file leaves null
			 // and applyFont uses a stock typeface.
			 String fontFullPath = ElipsPort.appDir + "/elips_fs" + fontFilePath;
			 File fontFile = new File(fontFullPath);
			 if (fontFile.exists())
			 {
				 typeface = Typeface.createFromFile(fontFullPath);
			 }
		 }
		 
		 return typeface;
	}
	
	protected String getFontFilePath(boolean isBold, boolean isItalic)
	{
		 String fontName = getFontFamily() + getFontSuffix(isBold, isItalic);
		 return fontMap.get(fontName);
	}

	/**
	 * Stores the path under each non-null name plus the style suffix, and a repeat key replaces
	 * the earlier path; the map is static, so every button sees the same registrations.
	 */
	public static void registerFont(String fontFamily, String fontName, String fontPath, boolean isBold, boolean isItalic)
	{
		 String styleSuffix = getFontSuffix(isBold, isItalic);
		 
		 if (fontFamily != null)
		 {
			 fontMap.put(fontFamily + styleSuffix, fontPath);
		 }
		 if (fontName != null)
		 {
			 fontMap.put(fontName + styleSuffix, fontPath);
		 }
	}
	
	protected static String getFontSuffix(boolean isBold, boolean isItalic)
	{
		// Get font map key suffix
		String styleSuffix;
		if (isBold)
		{
			if (isItalic)
			{
				styleSuffix = "-bi";
			}
			else
			{
				styleSuffix = "-bn";
			}
		}
		else
		{
			if (isItalic)
			{
					styleSuffix = "-ni";
			}
			else
			{
				styleSuffix = "-nn";
			}
		}
		return styleSuffix;		
	}

	/**
	 * Vertical centering is always kept; any string other than left, right or center falls back to
	 * left.
	 */
	public void setAlignment(String alignment)
	{
		int gravity = Gravity.LEFT;
		if (alignment.equals("left"))
		{
			gravity = Gravity.LEFT;
		}
		else if (alignment.equals("right"))
		{
			gravity = Gravity.RIGHT;
		}
		else	if (alignment.equals("center"))
		{
			gravity = Gravity.CENTER_HORIZONTAL;
		}
		setGravity(Gravity.CENTER_VERTICAL | gravity);
	}

	
	public int getElipsNativeData()
	{
		return _elipsNativeData;
	}
	
	public void setElipsNativeData(int nativeData)
	{
		_elipsNativeData = nativeData; 
	}
	
	@Override
	public boolean callSuperTouch(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	public int getTouchScreenUserData() {
		return touchScreenUserData;
	}

	public void registerTouchScreen(int userData) {
		touchScreenUserData = userData;		
	}

	public void setIsLastPositionOut(boolean p_val) {
		isLastPositionOut = p_val;		
	}
	
	/**
	 * false tells ElipsPort this is a button; the checkbox passes true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return ElipsPort.manageTouchEvent(event, this, false, isLastPositionOut);
	}
	
	/**
	 * Measures on first call or after resetTextSize; with empty text nothing is measured, so -1 is
	 * returned and measuring is retried on each call.
	 */
	public int getTextWidth()
	{
		if (_textWidth == -1)
		{
			updateTextSizes();
		}
		return _textWidth;
	}
	
	public int getTextHeight()
	{
		if (_textHeight == -1)
		{
			updateTextSizes();
		}
		return _textHeight;
	}
	
	/**
	 * applyStyles calls this after a font or size change; nothing in this class clears the cache
	 * when the text changes.
	 */
	public void resetTextSize()
	{
		_textHeight = -1; 
		_textWidth = -1; 
	}
	
	private void updateTextSizes()
	{
		String txt = getText().toString();
		
		if (txt.length() > 0)
		{
			Rect bounds = new Rect();
			Paint textpaint = getPaint();
			textpaint.getTextBounds(txt, 0, txt.length(), bounds);
			FontMetrics fm = textpaint.getFontMetrics();
			// Width is the tight glyph bounds plus total left and right padding, which includes
			// compound drawables.
			int padL_R = this.getTotalPaddingLeft() + this.getTotalPaddingRight();  
			_textWidth = (bounds.width()) + padL_R; 
			// Height is the full font line from top to bottom, rounded up and tripled; top -11.1
			// and bottom 2.9 give ceil(14.0) = 14, then 42.
			_textHeight = (int) (Math.ceil((fm.bottom - fm.top)) * 3); 
		}
	}
}
