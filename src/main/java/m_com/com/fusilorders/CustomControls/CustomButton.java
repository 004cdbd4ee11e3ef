/*
 * A Button that carries a SaleOrderData record and sets its own size, text size and background
 * from the device's screen-size class when it is constructed.
 */
package m_com.com.fusilorders.CustomControls;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.Button;

import m_com.com.fusilorders.Model.SaleOrderData;
import m_com.com.fusilorders.R;

public class CustomButton extends Button {
	/**
	 * Created per button, so each button holds its own record instead of null.
	 */
	public SaleOrderData data = new SaleOrderData();

	public CustomButton(Context context) {
		super(context);
		// The mask keeps only the size bits (SMALL, NORMAL, LARGE or XLARGE) and drops the other
		// screenLayout flags.
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Width and height are in pixels; any other size class, such as undefined, keeps the
		// Button's default size, text size and background.
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			this.setWidth(150);
			this.setHeight(100);
			this.setTextSize(20);
			this.setBackgroundResource(R.drawable.dynamicbutton);
			break;

		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			this.setWidth(150);
			this.setHeight(130);
			this.setTextSize(14);
			this.setBackgroundResource(R.drawable.dynamicbutton);
			break;

		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			this.setWidth(80);
			this.setHeight(80);
			this.setTextSize(14);
			this.setBackgroundResource(R.drawable.dynamicbutton);
			break;

		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			this.setWidth(180);
			this.setHeight(140);
			this.setTextSize(24);
			this.setBackgroundResource(R.drawable.dynamicbutton);
			break;
	}
	}
}
