/*
 * Lets a caller set the size of a scrolling view's content area.
 */
package com.misatec;

public interface ElipsScroll {
    
    public void setContentSize(final int width, final int height);
}
