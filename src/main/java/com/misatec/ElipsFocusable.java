/*
 * Lets ElipsPort attach a focus handle to a widget and switch focus reporting on or off.
 */
package com.misatec;

public interface ElipsFocusable {
	void registerFocus(int data);
	void enableFocusEvent(boolean enable);
}
