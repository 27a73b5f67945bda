/*
 * Holds one list item's editing settings as plain ints, all zero in a new instance.
 * ElipsPort.listGetProperties fills it and the getters read it back. Flags such as canReorder and
 * isEditable are ints, not booleans, so the caller decides what their values mean, and the row
 * layout's editing icon reads only the editing style.
 */
package com.misatec;

public class ElipsListProperties {
  
  private int editingStyle;
  private int editingAccessoryType;
  private int accessoryType;
  private int canReorder;
  private int shouldIndentWhileEditing;
  private int isEditable;
  
  public int getEditingStyle(){
    return(editingStyle);
  }
  public int getEditingAccessoryType(){
    return(editingAccessoryType);
  }
  public int getAccessoryType(){
    return(accessoryType);
  }
  public int getCanReorder(){
    return(canReorder);
  }
  public int getShouldIndentWhileEditing(){
    return(shouldIndentWhileEditing);
  }
  public int getIsEditable(){
    return(isEditable);
  }
    
  public void setEditingStyle(int edStyle){
    editingStyle=edStyle;
  }
  public void setEditingAccessoryType(int edStyleAcc){
    editingAccessoryType=edStyleAcc;
  }
  public void setAccessoryType(int accType){
    accessoryType=accType;
  }
  public void setCanReorder(int cReorder){
    canReorder=cReorder;
  }
  public void setShouldIndentWhileEditing(int indWEditing){
    shouldIndentWhileEditing=indWEditing;
  }
  public void setIsEditable(int editable){
    isEditable=editable;
  }
  
}
