/*
 * Builds navigation drawer rows from parallel arrays of titles and icon resource ids. The fourth
 * row also shows a badge with a notification count read through GetOfflineData, and the stored
 * count is cleared once it drops to zero or below.
 */
package elvatec.page_title_Strip_Style;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvatec.android.functionality.GetOfflineData;

import elvatec.jsonparsing.R;

public class DrawerListAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] name;
	private final Integer[] image;

	public DrawerListAdapter(Activity context, String[] name,
			Integer[] image) {
		// The titles array is the adapter's data, so the row count is name.length and image needs
		// at least as many entries.
		super(context, R.layout.drawerlist_new_ver, name);
		this.context = context;
		this.name = name;
		this.image = image;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

	public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
	// A fresh row is inflated on every call instead of reusing the passed view.
	View rowView = inflater.inflate(R.layout.drawerlist_new_ver, null, true);
	TextView txtTitle = (TextView) rowView.findViewById(R.id.name);
	TextView notifnumber = (TextView) rowView.findViewById(R.id.notifnumber);
	ImageView notificon = (ImageView) rowView.findViewById(R.id.logo);
	
	notificon.setBackgroundResource(image[position]);
	txtTitle.setText(name[position]);
	// the fourth drawer entry shows the pending notification count
	if(position==3)
	{
		notifnumber.setVisibility(View.VISIBLE);
		if(GetOfflineData.retriveOfflineResponse("Notification_NO",context)!=null)
		{
			String Notification_count=GetOfflineData.retriveOfflineResponse("Notification_NO",context);
			// The stored value must parse as an integer. For example "5" shows "+5", while "0"
			// hides the badge and saves null, so later calls take the else branch.
			if(Integer.valueOf(Notification_count)>0){
			notificon.setImageResource(R.drawable.notification_drawer_new_ver);
			notifnumber.setText("+" +Notification_count);  
			}else{
				notificon.setImageResource(R.drawable.notification_drawer_new_ver);
				GetOfflineData.saveOfflineResponse("Notification_NO",null,context);
				notifnumber.setVisibility(View.GONE);

			}
			
		}
		else
			{notificon.setImageResource(R.drawable.notification_drawer_new_ver);
			notifnumber.setVisibility(View.GONE);}
	}
	else
		{ notifnumber.setVisibility(View.INVISIBLE);}
		return rowView;
	}
}
