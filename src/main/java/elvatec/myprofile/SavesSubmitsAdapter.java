/*
 * Binds Pin objects to staggered grid cells showing a product image, price, name and submitter
 * avatar. getView reuses inflated cells through a ViewHolderItem tag and sizes each image by a
 * per-position height ratio cached in a static SparseArray. It loads images through the shared
 * image loader and wires two clicks: the product image opens the detail pager with the pin's id,
 * and the avatar opens a people popup for the submitter. The list passed in is shared with the
 * ArrayAdapter base, so pins added through addAll are read here by position.
 */
package elvatec.myprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.DynamicHeightImageView;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.people.PeopleFunctionality;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.Random;

public class SavesSubmitsAdapter extends ArrayAdapter<Pin> {
	/**
	 * Static, so cached ratios stay keyed by position across every instance of this adapter for
	 * the life of the process.
	 */
	private static final SparseArray<Double>	sPositionHeightRatios	= new SparseArray<Double>();
	/**
	 * Static flag shared by all adapters; the activity sets it to "DontCall" after loading a page
	 * that has a next link.
	 */
	private static String						NEXTCALL				= "DontCall";
	LayoutInflater								inflater;
	ProgressBar									progressBar_img;
	/**
	 * Scratch field overwritten by getView, getPositionRatio and the click listeners;
	 * startImagePagerActivity reads whichever pin was stored last, so the image click stores its
	 * own pin just before calling it.
	 */
	Pin											pin						= new Pin();
	ArrayList<Pin>								pins;
	Context										context;
	private UserDatabaseHandler user;
	
	private final Random						mRandom;

	public SavesSubmitsAdapter(Context context, ArrayList<Pin> _pin) {
		super(context, 0, _pin);
		pins = _pin;
		this.context = context;
		user = new UserDatabaseHandler(context);
		mRandom = new Random();
	}

	public static String getNEXTCALL() {
		return NEXTCALL;
	}

	public static void setNEXTCALL(String next) {
		NEXTCALL = next;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	static class ViewHolderItem {

		/**
		 * Only priceL, nameL, product_image and saves_submitter are filled in getView; the other
		 * fields stay null.
		 */
		TextView				Rs, descL;
		TextView				nameL;
		RoundedImageView	saves_submitter;
		TextView				priceL;
		ProgressBar		progressBar_img;
		TextView			likeL;
		DynamicHeightImageView	product_image;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolderItem viewHolder;
		if (convertView == null) {
			// inflate the grid item layout
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.c_saves_submits_layout, parent, false);
			viewHolder = new ViewHolderItem();
			viewHolder.priceL = (TextView) convertView.findViewById(R.id.saves_priceL);
			viewHolder.nameL = (TextView) convertView.findViewById(R.id.saves_nameL);
			viewHolder.product_image = (DynamicHeightImageView) convertView.findViewById(R.id.saves_imgurl);
			viewHolder.saves_submitter = (RoundedImageView) convertView.findViewById(R.id.saves_submitter);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Applied on every bind because a recycled cell may still carry the ratio of another
		// position.
		double positionHeight = getPositionRatio(position);
		viewHolder.product_image.setHeightRatio(positionHeight);
		pin = pins.get(position);
		if (pin != null) {
			ElvatecSettings.imageLoader.displayImage(pin.getProductUrl(), viewHolder.product_image, ElvatecSettings.Options.options);
			viewHolder.product_image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
					// Re-read by the captured position because the shared field may have moved on
					// to another row since this cell was bound.
					pin = pins.get(position);
					startImagePagerActivity(position);
				}
			});
			// getPrice already carries the rupee sign.
			viewHolder.priceL.setText(pin.getPrice());
			ElvatecSettings.imageLoader.displayImage(pin.getSubmitterImg(),viewHolder.saves_submitter, ElvatecSettings.Options.options);
			viewHolder.saves_submitter.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							pin = pins.get(position);
							PeopleFunctionality.getPopup(context,pin.getSubmitterUserobj());
						}
					});
			viewHolder.nameL.setText(pin.getProductName());
		}
		return convertView;
	}

	private void startImagePagerActivity(final int position) {
		int end = position + 10 > pins.size() ? pins.size() : position + 10;
		
		Intent detailpage = new Intent(context,ImageDetailedViewPagerActivity.class);
		detailpage.putExtra("product_id", pin.getId());
		context.startActivity(detailpage);
		((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	private double getPositionRatio(final int position) {
		pin = pins.get(position);
		// 0.0 is the default for positions not yet cached, so a position whose computed ratio is
		// itself 0 is recomputed on each bind.
		double ratio = sPositionHeightRatios.get(position, 0.0);
		// if not yet done generate and stash the columns height
		if (ratio == 0) {
			// Height over width of the pin at this position, stored once and reused for that
			// position afterwards.
			ratio = pin.getHeight() / pin.getWidth();
			sPositionHeightRatios.append(position, ratio);
		}
		return ratio;
	}

	@SuppressWarnings("unused")
	private double getRandomHeightRatio() {
		return (mRandom.nextDouble() / 2.0) + 1.0; // height will be 1.0 - 1.5
													// the width
	}
}
