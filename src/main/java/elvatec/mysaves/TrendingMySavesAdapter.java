/*
 * Binds saved pins to staggered-grid cells that show the product image, price, name and submitter
 * avatar, and wires three clicks: the image opens the detail screen, the unsave icon posts an
 * unsave request, and the avatar opens a submitter popup. Cells are reused through a
 * ViewHolderItem stored as the view tag. The pin field is shared mutable state: getView and each
 * click handler reassign it from pins before use, and startImagePagerActivity reads whatever it
 * holds. The static NEXTCALL flag is read and written from outside through its accessors.
 */
package elvatec.mysaves;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.ResizableImageView;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.people.PeopleFunctionality;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TrendingMySavesAdapter  extends ArrayAdapter<Pin>{
	/**
	 * Height-to-width ratios cached per list position; because the cache is static, every adapter
	 * instance shares it and it outlives refreshes.
	 */
	private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
	private final Random mRandom;
	Context context;
	LayoutInflater inflater;
	Pin pin=new Pin();
	/**
	 * This is the same list handed to ArrayAdapter, so items added through the adapter appear here
	 * and get(position) matches the adapter's rows.
	 */
	ArrayList<Pin> pins;
	private UserDatabaseHandler user;
	private static String NEXTCALL = "DontCall";


	public TrendingMySavesAdapter(Context context, ArrayList<Pin> _pin) {

		super(context, 0, _pin);
		pins=_pin;
		this.context=context;

		user=new UserDatabaseHandler(context);
		mRandom = new Random();
	}
	
	

	public static String getNEXTCALL() {
		return NEXTCALL;
	}



	public static void setNEXTCALL(String next) {
		NEXTCALL = next;
	}



	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolderItem viewHolder = null;
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.trending_mysaves_layout_new_ver,parent,false);
			viewHolder = new ViewHolderItem();
			viewHolder.priceL=(TextView)convertView.findViewById(R.id.saves_priceL);
			viewHolder.unsave=(ImageView)convertView.findViewById(R.id.unsave);
			viewHolder.nameL=(TextView) convertView.findViewById(R.id.saves_nameL);
			viewHolder.product_image=(ResizableImageView)convertView.findViewById(R.id.saves_imgurl);
			viewHolder.saves_submitter=(RoundedImageView) convertView.findViewById(R.id.saves_submitter);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolderItem) convertView.getTag();

		pin=pins.get(position);
		if(pin!=null){

			ElvatecSettings.imageLoader.displayImage(pin.getProductUrl(), viewHolder.product_image, ElvatecSettings.Options.options);

			viewHolder.product_image.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Re-read because later getView calls have overwritten the shared pin field by
					// the time the click happens; startImagePagerActivity takes the id from it.
					pin = pins.get(position);
					startImagePagerActivity(position);

				}
			});

			viewHolder.unsave.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					pin=pins.get(position);

					// Marks the pin unliked locally and sends its id as both item_id and pin_id,
					// along with the submitter id; the row itself stays in the list.
					pin.setLiked("false");
					HashMap<String, String>  trend_unsave=new HashMap<String, String>();
					trend_unsave.put("submitter_id",pin.getSubmitterId());
					trend_unsave.put("item_id",pin.getId());
					trend_unsave.put("pin_id",pin.getId());
					new SaveFunctionality(context,trend_unsave,"unsave");
				}
			});

			// The price already carries the rupee sign.
			viewHolder.priceL.setText(pin.getPrice());
			ElvatecSettings.imageLoader.displayImage(pin.getSubmitterImg(),viewHolder.saves_submitter, ElvatecSettings.Options.options);
			viewHolder.saves_submitter.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					pin=pins.get(position);
					PeopleFunctionality.getPopup(context,pin.getSubmitterUserobj());
				}
			});
			viewHolder.nameL.setText(pin.getProductName());
			
		}
		return convertView;
	}

	static class ViewHolderItem {
		ResizableImageView product_image;
		TextView priceL;
		TextView nameL;
		ImageView unsave;
		RoundedImageView saves_submitter;

	}
	/**
	 * Opens the detail pager for the pin currently held in the pin field, so callers must set that
	 * field first; the cast requires the context to be an Activity.
	 */
	private void startImagePagerActivity(int position) {

		if (position+10 > pins.size()) {
			position = pins.size();
		}
		else {
			position = position+10;
		}

		Intent detailpage = new Intent(context, ImageDetailedViewPagerActivity.class);
		detailpage.putExtra("product_id", pin.getId());
		context.startActivity(detailpage);			
		((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	private double getPositionRatio(final int position) {
		pin = pins.get(position);

		// 0.0 doubles as the not-yet-cached marker, so a ratio that really is zero is recomputed
		// on every call.
		double ratio = sPositionHeightRatios.get(position, 0.0);  
		if (ratio == 0) {
			ratio = pin.getHeight()/pin.getWidth();
			sPositionHeightRatios.append(position, ratio);
		}
		return ratio;
	}

	private double getRandomHeightRatio() {
		return (mRandom.nextDouble() / 2.0) + 1.0; // height will be 1.0 - 1.5
	}
}
