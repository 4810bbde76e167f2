/*
 * Binds a list of PinFeed items to rows of a feed list, reusing inflated rows through a holder
 * kept in each row's tag. getView fills the timestamp, buy icon, action label and click handlers
 * according to the pin's action ("SAVE", "SUBMIT" or anything else). It then sets the save button
 * from the pin's user_liked flag and asks the shared image loader for the actor avatar and the
 * target image, with a progress bar shown while the target image loads. Click handlers read the
 * pin at their captured position when clicked, then open the detail pager, a profile screen or a
 * people popup, or send a save request. The pin field is shared by getView and every handler, and
 * each of them assigns it before reading it.
 */
package elvatec.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.parsingobjects.PinFeed;
import com.elvatec.android.util.ResizableImageView;
import com.elvatec.android.util.RoundedImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import elvatec.jsonparsing.R;
import elvatec.myprofile.MyProfileActivity;
import elvatec.people.PeopleFunctionality;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedAdapter extends ArrayAdapter<PinFeed>{

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
	 * the row view's tag and read back from there.
	 */
	static class ViewHolderItem {
		TextView timestamp,target;
		RoundedImageView actor_img;
		ProgressBar progressBar_img;
		ResizableImageView imgurl;
		ImageView feedbuy,feedsave,action_icon;
		RelativeLayout feedsave_rel;
	}


	private static final SparseArray<Double> sPositionHeight = new SparseArray<Double>();
	private Context context;
    private ArrayList<PinFeed> pins;
	/**
	 * Overwritten by getView and by every click handler with the pin at the position being
	 * handled, so between calls it holds whichever pin was assigned last.
	 */
	private PinFeed pin = new PinFeed();
	private LayoutInflater inflater;

	/**
	 * Resource id 0 is passed because getView inflates its own layout. The same list reference
	 * goes to the base adapter and to pins, so both see the same items.
	 */
	public FeedAdapter(Context context, ArrayList<PinFeed> _pinfeed) {
		super(context,0, _pinfeed);
		this.pins = _pinfeed;
		this.context = context;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Returns a bound row, either newly inflated or the recycled convertView.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;
		// With no row to recycle, the layout is inflated and its children looked up once, then the
		// holder is attached as the tag for later reuse.
		if (convertView == null) {
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.feed_layout_new_ver, parent, false);

			viewHolder = new ViewHolderItem();
			viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			viewHolder.action_icon = (ImageView) convertView.findViewById(R.id.action_icon);
			viewHolder.target = (TextView) convertView.findViewById(R.id.target);

			viewHolder.actor_img = (RoundedImageView) convertView.findViewById(R.id.actor_img);
			viewHolder.feedsave = (ImageView) convertView.findViewById(R.id.feedsave);
			viewHolder.feedsave_rel =(RelativeLayout)convertView.findViewById(R.id.feedsave_rel);
			viewHolder.feedbuy = (ImageView) convertView.findViewById(R.id.buy);

			viewHolder.imgurl = (ResizableImageView) convertView.findViewById(R.id.Feed_imgurl);
			viewHolder.progressBar_img = (ProgressBar) convertView.findViewById(R.id.progress_img);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		
		// A null entry skips all binding, so a recycled row keeps whatever it last showed.
		pin = pins.get(position);
		
		if (pin != null) {		
			viewHolder.timestamp.setText(FormValidators.getTimeStamp(pin.getTimeStamp()));
			if(pin.isRedeemable())
			{viewHolder.feedbuy.setImageResource(R.drawable.redeem_icon);}
			else {viewHolder.feedbuy.setImageResource(R.drawable.ic_action_buy);}

			// getAction() must not return null here, since equals is called on its result.
			if(pin.getAction().equals("SAVE"))
			{
				viewHolder.feedsave_rel.setVisibility(View.VISIBLE);
				viewHolder.target.setText("Saved");
				viewHolder.action_icon.setImageResource(R.drawable.feedsaved);
				// Listeners are set again on every bind, so a recycled row opens the pin at its
				// current position rather than the one it showed before.
				viewHolder.imgurl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = pins.get(position);
						Intent detailpage = new Intent(context,ImageDetailedViewPagerActivity.class);
						detailpage.putExtra("product_id", pin.getTargetId());
						detailpage.putExtra("product_url", pin.getTargetimg());
						detailpage.putExtra("IMAGE_POSITION", position);
						context.startActivity(detailpage);
						((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
				// Captures this row's holder, so the click changes the button of the row it was
				// bound with.
				final ViewHolderItem item = viewHolder;
				viewHolder.feedsave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Marking the pin liked locally makes later binds show the saved icon
						// through the user_liked check below. The request sends the target id as
						// both item_id and pin_id.
						pin = pins.get(position);
						item.feedsave.setImageResource(R.drawable.c_action_saved);
						item.feedsave.setClickable(false);
						pin.setUser_liked("true");
						HashMap<String,String> feed_save = new HashMap<String, String>();
						feed_save.put("submitter_id",pin.getSubmitterId());
						feed_save.put("item_id", pin.getTargetId());
						feed_save.put("pin_id", pin.getTargetId());
						new SaveFunctionality(context, feed_save, "save");
					}
				});

				// The buy button opens the same detail pager with the same three extras as a click
				// on the image.
				viewHolder.feedbuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = pins.get(position);
						Intent buyclick = new Intent(context,ImageDetailedViewPagerActivity.class);
						buyclick.putExtra("product_id", pin.getTargetId());
						buyclick.putExtra("product_url", pin.getTargetimg());
						buyclick.putExtra("IMAGE_POSITION", position);
						context.startActivity(buyclick);
						((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
			}
			else if(pin.getAction().equals("SUBMIT"))
			{
				// Same handlers as the SAVE branch; only the label and action icon differ.
				viewHolder.feedsave_rel.setVisibility(View.VISIBLE);
				viewHolder.target.setText("Submitted");
				viewHolder.action_icon.setImageResource(R.drawable.feedsubmit);
				viewHolder.imgurl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = pins.get(position);
						Intent detailpage = new Intent(context,ImageDetailedViewPagerActivity.class);
						detailpage.putExtra("product_id", pin.getTargetId());
						detailpage.putExtra("product_url", pin.getTargetimg());
						detailpage.putExtra("IMAGE_POSITION", position);
						context.startActivity(detailpage);
						((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
				final ViewHolderItem item = viewHolder;
				viewHolder.feedsave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = pins.get(position);
						item.feedsave.setImageResource(R.drawable.c_action_saved);
						item.feedsave.setClickable(false);
						pin.setUser_liked("true");
						HashMap<String,String> feed_save = new HashMap<String, String>();
						feed_save.put("submitter_id",pin.getSubmitterId());
						feed_save.put("item_id", pin.getTargetId());
						feed_save.put("pin_id", pin.getTargetId());
						new SaveFunctionality(context, feed_save, "save");
					}
				});
				viewHolder.feedbuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pin = pins.get(position);
						Intent buyclick = new Intent(context,ImageDetailedViewPagerActivity.class);
						buyclick.putExtra("product_id", pin.getTargetId());
						buyclick.putExtra("product_url", pin.getTargetimg());
						buyclick.putExtra("IMAGE_POSITION", position);
						context.startActivity(buyclick);
						((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
			}
			else
			{
				// For any other action the save area is hidden, and an image click opens the
				// profile screen for the target id. The feedsave and feedbuy listeners are not set
				// in this branch.
				viewHolder.feedsave_rel.setVisibility(View.GONE);
				viewHolder.target.setText("Following");
				viewHolder.action_icon.setImageResource(R.drawable.feedsubmit);
				viewHolder.imgurl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
						pin = pins.get(position);
						Intent myprofile = new Intent(context,MyProfileActivity.class);
						myprofile.putExtra("sub_id", pin.getTargetId());
						context.startActivity(myprofile);
					}
				});
			}

			// Tapping the avatar plays the click animation and opens a popup built from the
			// submitter's user object.
			viewHolder.actor_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
					pin = pins.get(position);
					PeopleFunctionality.getPopup(context, pin.getSubmitterUserobj());
				}
			});

			// The liked flag is compared as the string "true", matching what the save handlers
			// write. A saved pin gets a disabled button, so it cannot be saved twice from this
			// row.
			if (pin.getUser_liked().equals("true")) {
				viewHolder.feedsave.setImageResource(R.drawable.c_action_saved);
				viewHolder.feedsave.setEnabled(false);
			} else {
				viewHolder.feedsave.setImageResource(R.drawable.c_action_unsaved);
				viewHolder.feedsave.setEnabled(true);
			}

			final ViewHolderItem item = viewHolder;

			// The avatar is loaded without a listener, so its progress is not shown.
			ElvatecSettings.imageLoader.displayImage(pin.getActorImg(), viewHolder.actor_img, ElvatecSettings.Options.options);
			// The listener drives the row's progress bar. It is reset to 0 and shown on start,
			// updated as bytes arrive, and hidden on completion or failure.
			ElvatecSettings.imageLoader.displayImage(pin.getTargetimg(), viewHolder.imgurl, ElvatecSettings.Options.options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

					item.progressBar_img.setProgress(0);
					item.progressBar_img.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Only an out-of-memory failure is reported to the user; other failure types
					// just hide the progress bar.
					if (failReason.getType().equals(FailReason.FailType.OUT_OF_MEMORY)) {
						Toast.makeText(context, "Out Of Memory error", Toast.LENGTH_LONG).show();
					}
					item.progressBar_img.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					item.progressBar_img.setVisibility(View.GONE);
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// Progress is converted to a percentage in float before rounding; for example,
					// 512 of 2048 bytes gives 100 × 512 / 2048 = 25.
					item.progressBar_img.setProgress(Math.round(100.0f * current / total));
				}
			});


		}

		// On a null pin the row is returned unchanged from its previous binding.
		return convertView;
	}

}
