/*
 * Shows one bitmap in a child ImageView and lets the user drag it with one finger and pinch-zoom
 * it with two. The current image rectangle is tracked both in _x, _y, _w, _h (view coordinates)
 * and in mMatrix, and every translate or scale is applied to both so they stay in step. When a
 * gesture ends, the zoom is clamped to the min/max range. The image is then aligned by the fix
 * position on axes where it fits and pushed against the edges on axes where it is larger. Zoom and
 * frame changes are reported through ElipsPort callbacks that carry _elipsNativeData.
 */
package com.misatec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ElipsZoomableImage extends FrameLayout {

            
        /**
         * Cumulative scale relative to the bitmap's pixel size: _w and _h start at the bitmap size
         * and are multiplied by every factor applied.
         */
        private float        	mZoomFactor               	= 1;
        /**
         * Both limits start at 1, so until setMinZoomFactor or setMaxZoomFactor widen them,
         * setZoomFactor clamps every request to 1.
         */
        private float        	minZoomFactor               	= 1;
        private float        	maxZoomFactor               	= 1;
		private ImageView		mImageView					=	null;
		/**
		 * Drawing transform; each change to _x, _y, _w or _h must be matched by the same translate
		 * or scale here.
		 */
		Matrix 					mMatrix         	=   new Matrix();
	    Matrix 					savedMatrix     	=   new Matrix();
	    
	    private PointF 			mid = new PointF();
		private PointF 			start = new PointF();
	    
	    static final int NONE	 = 0;
	    static final int DRAG 	 = 1;
	    static final int ZOOM 	 = 2;
	    /**
	     * Gesture state: DRAG after the first finger goes down, ZOOM after a valid second finger,
	     * NONE after any finger lifts.
	     */
	    int 					mode	 = NONE;		
		/**
		 * Number of fingers down in the current gesture; a pinch starts only when it reaches
		 * exactly 2.
		 */
		int 					clickCount = 0;
		
		/**
		 * Finger spacing at the previous ZOOM step; it is always above 10 when set, so it is safe
		 * as a divisor.
		 */
		private float			oldDist;
		/**
		 * Image rectangle in view coordinates; all four values stay zero until a bitmap is loaded.
		 */
		private float _x;
		private float _y;
		private float _w;
		private float _h;
		private final static int FIXPOS_CENTER 			= 0;
		private final static int FIXPOS_LEFT_TOP 		= 1;
		private final static int FIXPOS_CENTER_TOP		= 2;
		private final static int FIXPOS_RIGHT_TOP		= 3;
		private final static int FIXPOS_LEFT_CENTER		= 4;
		private final static int FIXPOS_RIGHT_CENTER	= 5;
		private final static int FIXPOS_LEFT_BOTTOM		= 6;
		private final static int FIXPOS_CENTER_BOTTOM	= 7;
		private final static int FIXPOS_RIGHT_BOTTOM	= 8;
		/**
		 * One of the FIXPOS_ codes; it is reapplied after each load, zoom and gesture.
		 */
		protected int 	mFixPosition;

		/**
		 * Handle passed unchanged to every ElipsPort callback so the receiver can tell which
		 * element changed.
		 */
		protected int _elipsNativeData;
		
		public int getElipsNativeData() 
		{
			return _elipsNativeData;
		}
		
		public void setElipsNativeData(int data) 
		{
			_elipsNativeData = data;
		}		
		
	    public ElipsZoomableImage(Context context) 
	    {
	        super(context);
	        
            setBackgroundColor(Color.TRANSPARENT);

            // This should be modularize !
            mImageView = new ImageView(context);
            addView(mImageView);
            
            _x=0;_y=0;_w=0;_h=0;
	    }
	    
	    public void setImageSource(String _imgSource)
	    {
			if (mImageView != null)
			{
				// The previous bitmap is recycled and detached before a new one is loaded, so its
				// memory is released even if the new load fails.
				if (mImageView.getDrawable() != null)
				{
					if (((BitmapDrawable)mImageView.getDrawable()).getBitmap() != null)
						((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();

					mImageView.setImageDrawable(null);
					invalidate();
				}
	            // With the size reset to zero, setZoomFactor does nothing until a new bitmap
	            // loads.
	            _w=0;_h=0;
				// Only sources longer than four characters are loaded; shorter or null ones leave
				// the view empty.
				if (_imgSource != null && _imgSource.length() >4)
				{
		    		{
		    			BitmapDrawable mImageBmp = new BitmapDrawable(ElipsPort.getFullPath(_imgSource));
						if (mImageBmp.getBitmap() != null)
						{
							mImageView.setImageDrawable(mImageBmp);
							_w = mImageBmp.getBitmap().getWidth();
							_h = mImageBmp.getBitmap().getHeight();
							mImageView.setLayoutParams(new LayoutParams((int)_w, (int)_h));
							// The matrix is set back to the corner's offset alone and scaled by the
							// full current zoom, so a new bitmap appears at the zoom already set;
							// _x and _y are the pivot, which keeps the corner in place.
							mMatrix.setTranslate(_x, _y);
							applyZoomFactor(mZoomFactor, new PointF(_x, _y));
							setFixPosition(mFixPosition);
						}
		    		}
				}
				// The frame is reported only once the view has layout params; after a failed load
				// it reports a zero size.
				if (getLayoutParams() != null)
					ElipsPort.zoomImageFrameChangedCb(_elipsNativeData, (int)_x, (int)_y, (int)_w, (int)_h);
			}	    	
	    }
	    
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	    {
	    	// Reports the frame only the first time the view gets a positive size after having
	    	// none.
	    	if (w>0 && h>0 && (oldw<=0 || oldh<=0))
	    	{
				ElipsPort.zoomImageFrameChangedCb(_elipsNativeData, (int)_x, (int)_y, (int)_w, (int)_h);
	    	}
	        super.onSizeChanged(w, h, oldw, oldh);
	    }	    
	    
	    /**
	     * Set zoom factor for the element.
	     * 
	     * @param _zfactor Float zoom factor.
	     */	    
	    public void setZoomFactor(float _zfactor)
	    {	  
	    	// Returns with nothing changed when no image is loaded or the factor is already
	    	// current.
	    	if (_w<=0 || _h<=0 || _zfactor == mZoomFactor)
	    		return;
			// A negative request keeps the current zoom, which is then still clamped below.
			if (_zfactor < 0)
				_zfactor = mZoomFactor;
        		
        	float newZoom = _zfactor;
        	if (_zfactor<maxZoomFactor && _zfactor>minZoomFactor)
        		newZoom = _zfactor;
        	else if (_zfactor<=minZoomFactor)
        		newZoom = minZoomFactor;
        	else if (_zfactor>=maxZoomFactor)
        		newZoom = maxZoomFactor;	        	

        	// The matrix takes only the ratio to the current zoom, pivoting on the image centre;
        	// for example, current 1.5, request 3 and max 2 give newZoom 2 and apply about 1.333.
        	applyZoomFactor(newZoom / mZoomFactor, new PointF(_x+_w/2, _y+_h/2));
        	mZoomFactor	= newZoom;
			setFixPosition(mFixPosition);
			animReplace();	        	

    		ElipsPort.zoomImageZoomChangedCb(_elipsNativeData, mZoomFactor);
    		ElipsPort.zoomImageFrameChangedCb(_elipsNativeData, (int)_x, (int)_y, (int)_w, (int)_h);
			invalidate();    		
	    }
	    
	    /**
	     * Apply zoom factor over the image element.
	     * 
	     * @param _newZoom Float to apply zoom over current.
	     * @param _mp Point object with center for zoom.
	     */	    
	    public void applyZoomFactor(float _newZoom, PointF _mp)
	    {		
	    	// Moves the corner so the pivot keeps its relative place in the image; for example,
	    	// _x=10, _w=100, pivot 60, zoom 2 give _x=-40, _w=200, and the pivot stays at half the
	    	// width.
	    	float dltX = _mp.x - _x - (_mp.x - _x) * _newZoom;
	    	float dltY = _mp.y - _y - (_mp.y - _y) * _newZoom;
	    	_x += dltX;
	    	_y += dltY;
	    	_w *= _newZoom;
	    	_h *= _newZoom;
	    	// Scaling around the same pivot in view coordinates keeps the matrix equal to the
	    	// _x/_w arithmetic above.
	    	mMatrix.postScale(_newZoom, _newZoom, _mp.x, _mp.y);
	    	invalidate();
	    }

	    /**
	     * Set a fix position for image view.
	     * 
	     * @param _fpos Integer fix position code (one of the FIXPOS_ values).
	     */	     public void setFixPosition(int _fpos)
	    {
	    	if (getLayoutParams() == null)
	    		return;
	    	// The layout params width and height serve as the view size.
	    	float _vW = getLayoutParams().width;
	    	float _vH = getLayoutParams().height;
			float nx = _x;
			float ny = _y;	
	    	mFixPosition = _fpos;		  
	    	
	    	// An axis is aligned only when the image fits along it; for example, view width 300,
	    	// _w 100 and a RIGHT code give nx=200. Larger axes are left to animReplace.
	    	if (_w <= _vW)
	    	{
	    		switch (mFixPosition) {
				case FIXPOS_CENTER:
				case FIXPOS_CENTER_BOTTOM:
				case FIXPOS_CENTER_TOP:
					nx = (_vW-_w)/2;
				break;
				case FIXPOS_LEFT_TOP:
				case FIXPOS_LEFT_CENTER:
				case FIXPOS_LEFT_BOTTOM:
					nx = 0;
				break;
				case FIXPOS_RIGHT_TOP:
				case FIXPOS_RIGHT_CENTER:
				case FIXPOS_RIGHT_BOTTOM:
					nx = _vW - _w;
				break;
	    			default:
	    			break;
	    		}
	    	}
	    	if (_h <= _vH)
	    	{
	    		switch (mFixPosition) {
				case FIXPOS_CENTER:
				case FIXPOS_LEFT_CENTER:
				case FIXPOS_RIGHT_CENTER:
					ny = (_vH-_h)/2;
				break;
				case FIXPOS_LEFT_TOP:
				case FIXPOS_CENTER_TOP:
				case FIXPOS_RIGHT_TOP:
					ny = 0;
				break;
				case FIXPOS_LEFT_BOTTOM:
				case FIXPOS_CENTER_BOTTOM:
				case FIXPOS_RIGHT_BOTTOM:
					ny = _vH-_h;
				break;
	    			default:
	    			break;
	    		}
	    	}
	    	if (nx!=_x || ny!=_y)
	    	{
	    		// Only the difference is translated, so the matrix and _x, _y move together.
	    		mMatrix.postTranslate(nx-_x, ny-_y);
	    		_x = nx;
	    		_y = ny;
	    		invalidate();
	    	}
	    } 	    
	    
	    private void animReplace()
	    {
	    	if (getLayoutParams() == null)
	    		return;
	    	float _vW = getLayoutParams().width;
	    	float _vH = getLayoutParams().height;
			// On an axis where the image is larger than the view, a gap at the near edge sets the
			// coordinate to -1. A gap at the far edge moves the image so its far edge lies one
			// pixel past the view; for example, _vW 300, _w 500, _x -250 gives nx=-199.
			if (_w > _vW || _h > _vH)
	    	{
    			float nx = _x;
    			float ny = _y;
	    		
	    		if (_w > _vW)
	    		{
	    			if (_x > 0)
	    				nx = -1;
	    			if (_x+_w < _vW)
	    				nx = _vW - _w +1;
	    		}
	    		if (_h > _vH)
	    		{
	    			if (_y > 0)
	    				ny = -1;
	    			if (_y+_h < _vH)
	    				ny = _vH - _h +1;
	    		}
	    		mMatrix.postTranslate(nx-_x, ny-_y);
	    		_x = nx;
	    		_y = ny;
	    		invalidate();		    		
	    	}	    	
	    }	    
	    
	    public void setMinZoomFactor(float _zfactor)
	    {
	    	if (_zfactor>0)
	    	{
	    		// Raising the minimum above the maximum raises the maximum too, so min never
	    		// exceeds max.
	    		if (_zfactor > maxZoomFactor)
	    			maxZoomFactor = _zfactor;
	    		minZoomFactor = _zfactor;
	    		// The current zoom is pulled into range, but only if an image is loaded, since
	    		// setZoomFactor returns early otherwise.
	    		if (mZoomFactor < _zfactor)
	            	setZoomFactor(_zfactor);
	    	}
	    }
	    public void setMaxZoomFactor(float _zfactor)
	    {
	    	if (_zfactor>0)
	    	{
	    		// Lowering the maximum below the minimum lowers the minimum too.
	    		if (_zfactor < minZoomFactor)
	    			minZoomFactor = _zfactor;
	    		maxZoomFactor = _zfactor;
	    		if (mZoomFactor > _zfactor)
	            	setZoomFactor(_zfactor);
	    	}
	    }
	    
	    @Override
	    public void onDraw(Canvas canvas)
	    {
	        super.onDraw(canvas);
	        // Concatenates the zoom/drag matrix onto the canvas after the superclass has drawn.
	        if (mMatrix != null)
	        	canvas.concat(mMatrix);
	    }
	    
	    private void midPoint(PointF point, MotionEvent event) {
			// Midpoint of the first two pointers, used as the pinch pivot.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
		
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			// Euclidean distance between the first two pointers.
			return FloatMath.sqrt(x * x + y * y);
	   }

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Touches are ignored until the view has layout params, since the snapping steps need
			// its size.
			if (getLayoutParams() == null)
	    		return false;
				
			return moveAndZoom(event);
		}
			private boolean moveAndZoom(MotionEvent evt) {
			boolean ret = true;
				// Masking strips the pointer index bits so second-finger down and up events match
				// their cases.
				switch (evt.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						start.set(evt.getX(), evt.getY());
						savedMatrix.set(mMatrix);
						mode		= DRAG;
						clickCount	= 1;
					break;
					// Lifting any finger ends the whole gesture; a remaining finger does nothing
					// until a new ACTION_DOWN.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						clickCount	= 0;
						if (mode == ZOOM)
			        	{
			        		float newZoom = mZoomFactor;
			        		// A pinch may leave the zoom out of range; it is clamped here around
			        		// the last pinch midpoint.
			        		if (mZoomFactor<minZoomFactor)
			        		{
			        			newZoom = minZoomFactor;
			        			applyZoomFactor(newZoom / mZoomFactor, mid);
			            		mZoomFactor	= newZoom;
			        		}
			        		else if (mZoomFactor>maxZoomFactor)
			        		{
			        			newZoom = maxZoomFactor;
			        			applyZoomFactor(newZoom / mZoomFactor, mid);
			            		mZoomFactor	= newZoom;	        			
			        		}	        		
				    		setFixPosition(mFixPosition);
			    			animReplace();
				    		ElipsPort.zoomImageZoomChangedCb(_elipsNativeData, mZoomFactor);
				    		ElipsPort.zoomImageFrameChangedCb(_elipsNativeData, (int)_x, (int)_y, (int)_w, (int)_h);
			        	}
			        	else if (mode == DRAG)
			        	{
				    		setFixPosition(mFixPosition);
			    			animReplace();
				    		ElipsPort.zoomImageFrameChangedCb(_elipsNativeData, (int)_x, (int)_y, (int)_w, (int)_h);
			        	}
       	 				mode = NONE;
	    				ret = true;
					break;
					case MotionEvent.ACTION_POINTER_DOWN:
	    				clickCount++;
			        	// A pinch starts only on the second finger and only when the fingers are
			        	// more than 10 pixels apart.
			        	if (clickCount == 2)
			        	{
			        		oldDist = spacing(evt);
			       			if (oldDist > 10f)
			       			{
			       				savedMatrix.set(mMatrix);
			       				midPoint(mid, evt);
			       				mode = ZOOM;
			       			}
			        	}		    			
					break;
					
					case MotionEvent.ACTION_MOVE:
		            	switch (mode)
		            	{
		            		case DRAG:
					    		{
						    		// The delta is taken from the previous move event, not from
						    		// the gesture start, because start is updated each time.
						    		float dltX = evt.getX() - start.x;
						    		float dltY = evt.getY() - start.y;
					    			_x += dltX;
					    			_y += dltY;
					    			start.set(evt.getX(), evt.getY());
									mMatrix.postTranslate(dltX, dltY);
									invalidate();
					    		}
			        		break;
			        		case ZOOM:
				        		{
						    		float _newDist = spacing(evt);
						    		if (_newDist > 10f) 
						    		{
						        		// The scale is incremental: a spacing that goes from 100
						        		// to 120 applies 1.2, and mZoomFactor is unclamped until
						        		// release.
						        		float _scale = _newDist / oldDist;
						        		applyZoomFactor(_scale, mid);
						        		mZoomFactor *= _scale;
						        		oldDist = _newDist;
						    		}
				        		}
		            		break;
		            	}
	      				ret = true;
					break;
				}
			return ret;
	     }
}
