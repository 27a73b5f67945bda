/*
 * A TextView that stores font family, size, bold and italic as pending settings and applies them
 * only on request. It prefers an embedded font file from a static registry and falls back to a
 * system typeface. Setters record a value and mark it dirty. applyStyles then runs applyFont and
 * applyFontSize, and clears the cached text metrics if either one changed anything. Text width and
 * height are measured lazily and cached until resetTextSize. Single-line labels sized "auto" scale
 * their text so the measured width matches the desired width. Touch events go to
 * ElipsPort.manageTouchEvent, and callSuperTouch exposes the plain TextView handling.
 */
package com.misatec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ElipsLabel extends TextView implements ElipsNativeDataHandler,ElipsNativeTouchHandler
{
         /**
          * Static and shared by every label. Keys are a family or identifier name plus a style
          * suffix, such as "Arial-bn". Values are font paths relative to the app's elips_fs
          * directory.
          */
         protected static Map<String, String> fontMap = new HashMap<String, String>();
         protected static Map<String, String> fontMapByName = new HashMap<String, String>();
        
         /**
          * Line spacing multiplier and extra spacing passed to StaticLayout when measuring
          * multi-line height; 1.0 and 0.0 keep the default spacing.
          */
         private float mSpacingMult = 1.0f;
         private float mSpacingAdd = 0.0f;
         
         protected String _fontFamily = "";
         protected String _fontSize = "";
         protected boolean _bold, _italic, _systemFont;
         /**
          * Set by the setters only when a value actually changes, and cleared when applyFont and
          * applyFontSize consume them.
          */
         protected boolean _isFontDirty, _isFontSizeDirty;
         
         protected boolean _isSingleLine;
         protected UnderlineSpan underliner;
         private boolean isLastPositionOut = false;
         
         // track the last known text width/height to improve measurement performance
         protected int _textWidth = -1, _textHeight = -1, _desiredWidth = 0;

         /**
          * True when applyEmbedFont found no file for the exact style and fell back to a more
          * generic one.
          */
         protected boolean _embeddedFontIsDegraded = false;
         
         /**
          * Static canvas shared by every label, used only as the target of layout.draw in
          * updateTextSizes.
          */
         private static final Canvas sTextResizeCanvas = new Canvas();
         
         /**
          * This class only stores and returns the value, for ElipsNativeDataHandler.
          */
         protected int _elipsNativeData;
         public void setElipsNativeData( int value ) { _elipsNativeData = value; }
         public int getElipsNativeData() { return _elipsNativeData; }
     
         
         /**
          * Stores the same path under both names, each with the style suffix; a null name is
          * skipped. A later call with the same name and style overwrites the earlier path.
          */
         public static void registerFont(String fontFamily, String fontIdent, String fontPath, boolean bold, boolean italic)
         {
                 String suffix = getFontSuffix(bold, italic);
                 if (fontFamily != null)
                         fontMap.put(fontFamily + suffix, fontPath);
                 if (fontIdent != null)
                         fontMap.put(fontIdent + suffix, fontPath);
         }
         

         /**
          * The first letter is b or n for bold, the second i or n for italic. For example, bold
          * without italic gives "-bn".
          */
         protected static String getFontSuffix(boolean bold, boolean italic)
         {
                 String suffix;
                 if (bold)
                 {
                         if (italic)
                                 suffix = "-bi";
                         else
                                 suffix = "-bn";
                 }
                 else
                 {
                         if (italic)
                                 suffix = "-ni";
                         else
                                 suffix = "-nn";
                 }
                 return suffix;
         }
        
        public ElipsLabel( Context context, boolean singleLine) 
        {
                super(context);
                // The fields start as empty strings, so these calls differ from them and mark font
                // and size dirty. Nothing is applied until applyStyles runs.
                setFontFamily("default");
                setFontSize("10");
                
                // set default font properties, so the first call to set them actually changes something.
                setBold(false);
                setItalic(false);
                setSystemFont(true);
                
                // Only single-line labels support underlining and "auto" font size; multi-line
                // labels instead measure their height by wrapping.
                _isSingleLine = singleLine;
                if (singleLine)
                {
                        setSingleLine();
                }
        }
        
        public void applyStyles()
        {
                // Kept as two statements so both apply methods always run; combining them with ||
                // in one expression would skip the size whenever the font changed.
                boolean fontChanged = applyFont();
                boolean sizeChanged = applyFontSize();
                
                // invalidate the cached text metrics, but only if something has changed.
                if (fontChanged || sizeChanged)
                        resetTextSize();
        }
        
        /**
         * Returns null when nothing is registered for the current family with that style.
         */
        protected String getFontFilePath(boolean bold, boolean italic)
        {
                String fontKey = getFontFamily() + getFontSuffix(bold, italic);
                return fontMap.get(fontKey);
        }
        
        protected boolean applyFont()
        {
                // Returns true whenever the font was dirty, even if the resulting typeface is the
                // same as before.
                boolean changed = false;
                if (_isFontDirty)
                {
                        _isFontDirty = false;

                        Typeface typeface;

                        // Null when no file is registered for any fallback style, or when the
                        // registered file does not exist on disk.
                        typeface = applyEmbedFont();

                        if (typeface == null)
                        {                      
                                if (this.isBold())
                                {
                                        if (this.isItalic())
                                                typeface = android.graphics.Typeface.create(_fontFamily, android.graphics.Typeface.BOLD_ITALIC);
                                        else
                                                typeface = android.graphics.Typeface.create(_fontFamily, android.graphics.Typeface.BOLD);
                                }
                                else if (this.isItalic())
                                {
                                        typeface = android.graphics.Typeface.create(_fontFamily, android.graphics.Typeface.ITALIC);
                                }
                                else //normal
                                {
                                        typeface = android.graphics.Typeface.create(_fontFamily, android.graphics.Typeface.NORMAL);
                                }

                                setTypeface(typeface);
                                setSystemFont(true);
                        }
                        else
                        {
                                setTypeface(typeface);
                                setSystemFont(false);
                        }

                        // _systemFont was set just above, so this follows whichever branch was
                        // taken.
                        if (_systemFont)
                        {
                                typeface = getTypeface();
                                int style;

                                // TextView.getTypeface can return null, in which case the default
                                // typeface gets the bold and italic style.
                                if (typeface == null)
                                {
                                        if (this.isItalic())
                                        {
                                                style = this.isBold() ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
                                        }
                                        else
                                        {
                                                style = this.isBold() ? Typeface.BOLD : Typeface.NORMAL;
                                        }
                                        typeface = Typeface.create(Typeface.DEFAULT, style);
                                        setTypeface(typeface);
                                }
                                else
                                {
                                        style = typeface.getStyle();

                                        if (this.isItalic())
                                        {
                                                style = this.isBold() ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
                                        }
                                        else
                                        {
                                                style = this.isBold() ? Typeface.BOLD : Typeface.NORMAL;
                                        }
                                        // Derives the styled variant from the family typeface
                                        // created above and passes the style, so TextView can
                                        // apply bold or italic even when the typeface lacks it.
                                        typeface = Typeface.create(typeface, style);
                                        setTypeface(typeface, style);
                                }
                        }
                        else
                        {
                                // Embedded fonts are always set with NORMAL style, so a fallback
                                // file is shown as-is even when bold or italic was requested.
                                typeface = Typeface.create(getTypeface(), Typeface.NORMAL);
                                setTypeface(typeface, Typeface.NORMAL);
                        }
                        changed = true;
                }

                return changed;
        }
        
        
        /**
         * Tries the exact style first. For bold-italic, it then tries bold, then italic, then
         * normal; for any other style, it tries normal. For example, an italic request with no
         * "-ni" entry uses the "-nn" path.
         */
        protected Typeface applyEmbedFont()
        {
                Typeface typeface = null;

                String path = getFontFilePath(isBold(), isItalic());
                if (path != null)
                {
                        _embeddedFontIsDegraded = false;
                }
                else
                {
                        // try with a more generic style
                        if (this.isBold() && this.isItalic())
                        {
                                path = getFontFilePath(true, false);
                                if (path == null)
                                        path = getFontFilePath(false, true);
                                if (path == null)
                                        path = getFontFilePath(false, false);
                        }
                        else
                                path = getFontFilePath(false, false);
                        
                        // Set even when the fallbacks also found nothing.
                        _embeddedFontIsDegraded = true;
                }

                if (path != null)
                {
                        // Registers the fallback path under the requested style for the current
                        // family, so the next lookup for this style succeeds on the first try.
                        if (_embeddedFontIsDegraded)
                                registerFont(null, getFontFamily(), path, isBold(), isItalic());
                        
                        // The registered path is appended directly: "/fonts/a.ttf" becomes
                        // appDir/elips_fs/fonts/a.ttf.
                        path = ElipsPort.appDir + "/elips_fs" + path;
                        File file = new File (path);
                        if (file.exists ())
                                typeface = Typeface.createFromFile(path);
                }

                return typeface;
        }
        
        /**
         * Each of these setters marks the font dirty only when the new value differs from the
         * stored one.
         */
        public void setFontFamily     (String     ff)   { if (!_fontFamily.equals(ff)) { _fontFamily = ff;       _isFontDirty = true;}                                       }
        public String  getFontFamily     ()         { return _fontFamily;}
        public void setBold            (boolean    b)    { if (b != _bold) { _bold = b;                   _isFontDirty = true;}                  }
        public void setItalic        (boolean    b)    { if (b != _italic) { _italic = b;                   _isFontDirty = true;}                  }
        /**
         * Set by applyFont to record whether a system typeface (true) or an embedded file (false)
         * was applied.
         */
        private void setSystemFont(boolean b) { _systemFont = b; }
        
        public boolean isBold          ()        { return _bold;}
        public boolean isItalic      ()        { return _italic;}
        public boolean isSystemFont()        {return _systemFont;}

        
        /**
         * The value is either a number of pixels as a string or "auto"; it is parsed only in
         * applyFontSize.
         */
        public void setFontSize(String   value) { if (!_fontSize.equals(value)) { _isFontSizeDirty = true; _fontSize = value; } }
        public String  getFontSize()            { return _fontSize; }
        
        /**
         * Has effect only on single-line labels. The span is applied to the text present at the
         * time of the call.
         */
        public void setUnderline(boolean value)
        {
                if( _isSingleLine == true )
                {
                        if ( value == true )
                        {
                                underliner = new UnderlineSpan();
                                
                                SpannableString localStr = new SpannableString(
                                        getText());
                                // The span covers the whole current text, from index 0 to its
                                // length.
                                localStr.setSpan(underliner, 0, localStr.length(), 0);
                                setText(localStr);
                        }
                        else
                        {
                                SpannableString localStr = new SpannableString(
                                        getText());
                                // Removes the span stored by the previous call with true.
                                localStr.removeSpan(underliner);
                                setText(localStr);
                                underliner = null;
                        }
                }
        }
        
        
        public boolean isUnderlined(){ return (underliner != null); }
        
        
        //* @return True if the font size was changed, false otherwise
        public boolean applyFontSize()
        {
                // A numeric size is applied in raw pixels (COMPLEX_UNIT_PX), so "10" means 10 px.
                // If the string cannot be parsed, the method returns false and the dirty flag
                // stays cleared, so it is not retried until the size changes. A multi-line "auto"
                // label also clears the flag without changing the size.
                boolean changed = false;
                
                if (_isFontSizeDirty)
                {
                        _isFontSizeDirty = false;
                        
                        float finalValue;
                        if (this.getFontSize().equals("auto"))
                        {
                                if (_isSingleLine)
                                {
                                        // getTextWidth measures lazily. With empty text it returns
                                        // -1, so the size is retried later. When _desiredWidth is
                                        // still 0, measuring sets it to the text width plus
                                        // padding.
                                        if (this.getTextWidth() <= 0)
                                        {
                                                // Empty text has no width to fit, so the size
                                                // stays dirty until there is text.
                                                _isFontSizeDirty = true;
                                                return changed;
                                        }
                                        // For example, text measuring 200 px at size 20 with a
                                        // desired width of 100 gives a scale of 2.0 and a new size
                                        // of 10.
                                        double scaleFactor = (double) this.getTextWidth() / _desiredWidth;
                                        finalValue = (float) (this.getTextSize() / scaleFactor);
                                }
                                else
                                {
                                        // automatic font size is only supported for single-line labels
                                        return changed;
                                }
                        }
                        else
                        {
                                try {
                                        finalValue = Float.parseFloat(this.getFontSize());
                                }
                                catch (NumberFormatException ex) {
                                        return changed;
                                }
                        }
                        
                        // The cached metrics were measured at the old size. applyStyles resets
                        // them when this returns true; a direct caller must call resetTextSize
                        // itself.
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalValue);
                        changed = true;
                }
                
                return changed;
        }
        
        public void setDesiredWidth(int w)
        {
                // Marks the size dirty so an "auto" label recomputes its size. Also resets the
                // metrics, since multi-line height depends on this width.
                if (_desiredWidth != w)
                {
                        _isFontSizeDirty = true;
                        _desiredWidth = w;
                        
                        // force a recalculation of the cached metrics at the new width
                        resetTextSize();
                }
        }
        
        
        /* Holds metrics about the current text size as rendered using the current text style.
         * This will trigger a measure if no value is cached for the current text.
         * 
         * The width does NOT include padding.
         */
        public int getTextWidth()
        {
                // -1 means not yet measured. It stays -1 while the text is empty, so every call
                // measures again until there is text.
                if (_textWidth == -1)
                        updateTextSizes();
                
                return _textWidth;
        }
        
        
        public int getTextHeight()
        {
                if (_textHeight == -1)
                        updateTextSizes();
                
                return _textHeight;
        }
        

        /**
         * Call this after anything changes the text or its paint, so the next getter measures
         * again.
         */
        public void resetTextSize()
        {
                _textWidth = -1;
                _textHeight = -1;
        }
        
        
        /**
         * Measures the current text with the current paint and caches its width and height.
         * Multi-line labels get their height from a layout wrapped at the desired width.
         */
        private void updateTextSizes ()
        {
                // calculate the new width/height
                String str = getText().toString();
                // For empty text, both caches keep their current values, which are -1 after a
                // reset.
                if (str.length() > 0)
                {
                        // Padding is added when the desired width is first set, and subtracted
                        // again to get the width of the wrapping layout.
                        int padding = this.getTotalPaddingLeft() + this.getTotalPaddingRight();
               
            Rect bounds = new Rect();
            
            Paint paint = this.getPaint();
            // getTextBounds gives the tight bounds of the drawn glyphs, which can be narrower than
            // the advance width.
            paint.getTextBounds(str, 0, str.length(), bounds);
        
            Paint.FontMetrics metrics = paint.getFontMetrics();
            
            _textWidth = bounds.width();

            // fudge factor, fixes some truncation of text, probably due to glyph rounding
            _textWidth += 2;
            
            // The desired width is fixed by the first measurement that has text; later
            // measurements keep it unless setDesiredWidth changes it.
            if (_desiredWidth == 0 && _textWidth > 0)
            {
                    _desiredWidth = _textWidth + padding;
            }
                        
            
            // Single-line height is the full font extent from top to bottom, rounded up to whole
            // pixels.
            _textHeight = (int) Math.ceil(metrics.bottom - metrics.top);    
            
            // ONLY for multiline fields
            if (_isSingleLine == false && _desiredWidth > 0)
            {                  
                    // the width the layout will have
                    int width = (_desiredWidth - padding);
                    
                    // Wraps the text at the content width. The layout's height is the total of all
                    // its lines, and includepad is true, matching the top-to-bottom extent used
                    // above.
                    StaticLayout layout = new StaticLayout(getText(), (TextPaint) paint, width, 
                                    Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
                    
                    layout.draw(sTextResizeCanvas);
                    
                    _textHeight = layout.getHeight();
            }
                }
        }
        

    @Override
    public void registerTouchScreen(int data) 
    {
            // Stored only, and returned by getTouchScreenUserData.
            touchScreenUserData=data;
    }

    public int touchScreenUserData;
    
    @Override
    public boolean callSuperTouch(MotionEvent event)
    {
            // Skips the override below and runs TextView's own touch handling.
            return super.onTouchEvent(event);
    }
    
    
    @Override
    public int getTouchScreenUserData() 
    {
            return touchScreenUserData;
    }

    
    @Override
    public void setIsLastPositionOut(boolean val)
    {
            // Passed along with every touch event to ElipsPort.manageTouchEvent.
            isLastPositionOut = val;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Every touch event goes to ElipsPort, and its result is returned as whether the event was
        // consumed.
        return ElipsPort.manageTouchEvent(e, this, false, isLastPositionOut);
    }
}
