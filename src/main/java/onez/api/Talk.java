/*
 * Renders bracketed emoticon codes in a TextView as inline images, and deletes a whole code before
 * the cursor in one step. HtmlDel calls HtmlText again after each deletion so the remaining codes
 * stay as images.
 */
package onez.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import onez.common.Onez;

public class Talk {
	public static String emotes[] = {
			"高兴","鼓掌欢迎！","今高兴","亲，这厢有礼了","发财","热烈欢迎","好牛X啊","OK！",
			"帅呆了","调皮","偷乐","V胜利","我打，我打打打！","委屈","人在呢，通话中","心动",
			"得意洋洋","眯会","疑问","惊愕","惊吓","困惑","傲慢","鄙视","闭嘴","愤怒"
			,"流汗","难过","郁闷","晕菜","吃饭","奋斗","鬼脸","成交，一锤定音","流泪",
			"拜拜","蛋糕","干杯","握手","再会"
        };
    
    public static void HtmlText(TextView txt){
    	HtmlText(txt,1.0);
    }
    /**
     * multi scales every image, so 1.0 keeps the drawable's intrinsic size.
     */
    public static void HtmlText(TextView txt,double multi){
    	String text = txt.getText().toString();
    	if(text.equals("")) return;
    	txt.setText("");
    	// Example: "hi[smile]yo" splits into "hi" and "smile]yo". The name before "]" is looked up
    	// as a drawable in Onez.packageName; if it exists, "[smile]" is appended with an ImageSpan
    	// and then "yo", otherwise "[smile]yo" is restored as plain text. The -1 limit keeps
    	// trailing empty pieces.
    	String[] arr = text.split("\\[", -1);
    	Context c = txt.getContext();
        for(int i=0;i<arr.length;i++){
        	if(arr[i].indexOf("]")!=-1){
        		String[] arr2 = arr[i].split("\\]", -1);

        		int rid = c.getResources().getIdentifier(Onez.packageName+":drawable/"+arr2[0], null, null);
        		if(rid==0){
        			// Only pieces after the first were preceded by "[", so i>0 decides whether to
        			// put the bracket back.
        			txt.append((i>0?"[":"")+arr[i]);
        		}else{
        			String str = "["+arr2[0]+"]";
	        		Drawable drawable = c.getResources().getDrawable(rid);
	        		int w = (int)(drawable.getIntrinsicWidth()*multi);
	        		int h = (int)(drawable.getIntrinsicHeight()*multi);
	                // The image is moved down by a third of the height lost to scaling. For an
	                // intrinsic height of 60 at multi 0.5, h is 30 and the bounds run from 10 to
	                // 40.
	                drawable.setBounds(0, (drawable.getIntrinsicHeight()-h)/3, w, (drawable.getIntrinsicHeight()-h)/3+h);  
	                SpannableString spannable = new SpannableString(str);
	                ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
	                spannable.setSpan(span, 0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			        txt.append(spannable); 
	        		txt.append(new SpannableString(arr[i].substring(arr2[0].length()+1)));
        		}
        	}else{
        		txt.append((i>0?"[":"")+arr[i]);
        	}
        }
    }
    
    /*
     * 删掉一个键
     */
    public static void HtmlDel(TextView txt){
    	String str = txt.getText().toString();
    	if(str.equals("")) return;
    	// With no selection, the cursor is treated as the end of the text; at position 0 nothing
    	// is deleted.
    	int pos = txt.getSelectionStart();
    	if(pos==-1) pos = txt.length();
    	if(pos==0) return;
    	Editable edit = ((Editable) txt.getText());
    	// If the character before the cursor is "]", everything back to the nearest "[" is
    	// removed, so "a[smile]" with the cursor at 8 loses indices 1 to 8. Otherwise one
    	// character is removed. The cast requires the view to hold editable text.
    	if(str.substring(pos-1, pos).equals("]") && str.lastIndexOf("[", pos-1)!=-1){
    		int index = str.lastIndexOf("[", pos-1);
    		edit.delete(index, pos);
    	}else{
    		edit.delete(pos-1, pos);
    	}
    	HtmlText(txt);
    }
    
    /*
	 * 空函数
	 */
	public static void doNothing(){
	}
}
