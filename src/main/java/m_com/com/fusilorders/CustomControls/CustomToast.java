/*
 * Thin wrappers that show a Toast for the given context and text, for a short or long duration.
 */
package m_com.com.fusilorders.CustomControls;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	
	
	public void ToastShortMessage(Context cont , String msg)
	{
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void ToastLongMessage(Context cont , String msg)
	{
		Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
	}
	
}
