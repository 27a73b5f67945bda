/*
 * A TabHost built in code with no attribute set that also stores one int of native data.
 */
package com.misatec;

import android.content.Context;
import android.widget.TabHost;

public class ElipsTabHost extends TabHost implements ElipsNativeDataHandler{
    private int _elipsNativeData;
    public ElipsTabHost(Context context) {
        super(context,null);
    }
    
    @Override
    public void setElipsNativeData(int data) {
        _elipsNativeData = data;
    }
    
    @Override
    public int getElipsNativeData(){
        return(_elipsNativeData);
    }
    
}
