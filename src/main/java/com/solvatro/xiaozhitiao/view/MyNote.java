/*
 * Extends BaseNote with touch-to-cursor placement. A touch point is mapped to a layout line and a
 * horizontal offset, and caculateselectionPostion then shifts that offset off zero-width spaces
 * and certain marker sequences before the selection is set. getTempBitmap gathers the bitmapTables
 * entries whose keys occur in a given text.
 */
package com.solvatro.xiaozhitiao.view;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;

import com.solvatro.xiaozhitiao.model.PageModelInfo;
import com.solvatro.xiaozhitiao.uitl.DataUtil;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyNote extends BaseNote{
	
	/**
	 * Shared by all instances; moveCursorToIndex writes the last touched line here, while
	 * CursorToIndex uses a local of the same name and leaves it unchanged.
	 */
	public static int pointY=-1;
	/**
	 * Raw layout offset from the last touch, before adjustment.
	 */
	public int   startPoint;
	public MyNote(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	/**
	 * Does the same mapping as moveCursorToIndex, but catches only IndexOutOfBoundsException and
	 * keeps the line number local.
	 */
	public void CursorToIndex(float x,float y)
     {
           Layout layout = getLayout();  
           if(layout != null)    
           {  
               try {
				
               //获取触摸位置的Y坐标所在的行  
               int pointY = layout.getLineForVertical(getScrollY() + (int)y);  
               Editable ed = getEditableText();  
               
               startPoint = layout.getOffsetForHorizontal(pointY, x);
   			 int selectionposition=caculateselectionPostion(startPoint);
               Selection.setSelection(ed,selectionposition);    
               } catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				}

           }  
        }
	public void moveCursorToIndexNew(float x, float y) {
		

	}
	public void moveCursorToIndex(float x,float y)
    { 
		try{
           Layout layout = getLayout();   
           if(layout != null)    
           {    
               //获取触摸位置的Y坐标所在的行  
               pointY = layout.getLineForVertical(getScrollY() + (int)y);  
               Editable ed = getEditableText();  
               if(layout == null)  
               {  
                   Selection.setSelection(ed, 0);  
               }     
               
               startPoint = layout.getOffsetForHorizontal(pointY, x);
               
               int selectionposition=caculateselectionPostion(startPoint);
              
            
              
               Selection.setSelection(ed,selectionposition);    
           } 
		}catch (IndexOutOfBoundsException e) {
			e.printStackTrace(); 
		}catch (Exception e) {
			e.printStackTrace(); 
		}
           
        }
	/**
	 * Clamps the offset to 0..length(), then tests the rules in order, and only the first match is
	 * applied. When the following text starts with digits then uvn, the offset moves back 3; when
	 * it starts with uvn, it moves forward 3.
	 */
	public int caculateselectionPostion(int selectionPosition){
		int selectionIndex = selectionPosition;  
		 Editable ed = getEditableText();  
        if (selectionIndex < 0)  
            selectionIndex = 0;  
        else if (selectionIndex > length())  
            selectionIndex = length();  
	
	    String beforeContent = getText().subSequence(0, selectionIndex).toString();  
	    String afterContent = getText().subSequence(selectionIndex, ed.length()).toString();  
	    if (afterContent.startsWith("\u200B") && !afterContent.equals("\u200B")) {
            selectionIndex++;
        } else if (afterContent.length() == 1 && afterContent.equals("\u200B")) {
            selectionIndex++;
        } else if (Pattern.compile("[0-9]+uvn").matcher(afterContent).lookingAt()) {
            selectionIndex-=3;
        } else if (afterContent.startsWith("uvn")) {
            selectionIndex+=3;
        } else if (beforeContent.endsWith("a")
                && Pattern.compile("pz+[0-9]").matcher(afterContent).lookingAt()) {
            selectionIndex-=1;
        } else if (beforeContent.endsWith("p")
                && Pattern.compile("z+[0-9]").matcher(afterContent).lookingAt()) {
            selectionIndex-=2;
        } else if(beforeContent.equals("")&&afterContent.equals("")){
        	selectionIndex = 0;  
        }
		return selectionIndex;
	
	}
	/**
	 * Copies the bitmapTables entry for each key of the form SVG_KEY_HEAD, digits, SVG_KEY_END
	 * found in the text; a repeated key just rewrites the same entry.
	 */
	public Hashtable<String, PageModelInfo> getTempBitmap(String tempCopyContent) {
		Hashtable<String, PageModelInfo> tempBitmapTables=new Hashtable<String, PageModelInfo>();
		Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
				+ DataUtil.SVG_KEY_END).matcher(tempCopyContent);
		while (m.find()) {
			tempBitmapTables.put(m.group(), bitmapTables.get(m.group()));
		}
		return tempBitmapTables;
	}
}
