/*
 * Shows the same long-duration toast four times once Start is called, reaching JZTMessage through
 * the Start, Start2, Start3 chain.
 */
package JZTV;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message {
	public static void JZTMessage(Context context)
    {
        Toast.makeText(context, Html.fromHtml(" * * * Enjoy Mod! * * * "),Toast.LENGTH_LONG).show();
        // Parsed once and reused for the last three toasts, while the first toast parses its own
        // text with one fewer space.
        Spanned spanned = Html.fromHtml(" * * * Enjoy Mod!  * * * ");
        Toast.makeText(context,spanned,Toast.LENGTH_LONG).show();
        Toast.makeText(context,spanned,Toast.LENGTH_LONG).show();
        Toast.makeText(context,spanned,Toast.LENGTH_LONG).show();
    }
	
	public static  void Start(Context context){
    	Start2(context);
	 }

	public  static void Start2(Context context){
        Start3(context);
	}
	
	public  static void Start3(Context context){
        JZTMessage(context);
    }

 
}
