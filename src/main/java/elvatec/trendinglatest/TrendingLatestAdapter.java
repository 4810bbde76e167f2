/*
 * Binds a list of Pin items to grid cells of the latest-trending layout and wires each cell's
 * buttons. getView inflates a cell once, caches its child views in a ViewHolderItem tag, and then
 * fills it from the Pin at that position: name, price, like count, a buy icon chosen by stock and
 * discount state, the submitter and product images, and the save state. Each click handler reads
 * its Pin again from the list by the captured position, then starts payment, profile popup, share,
 * save or the detail pager. A static NEXTCALL string is shared by all instances and passed to the
 * detail screen.
 */
package elvatec.trendinglatest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.PaymentOptions;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.functionality.ShareFunctionality;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.ResizableImageView;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;
import elvatec.people.PeopleFunctionality;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Backed by one list that is both the pins field and the ArrayAdapter's own list, so changes made
 * through pins are what getCount and getView see.
 */
public class TrendingLatestAdapter extends ArrayAdapter<Pin> {

	ProgressBar progressBar_img;
	private static final SparseArray<Double> sPositionHeight = new SparseArray<Double>();
	private final Random mRandom;
    /**
     * Static, so every instance reads and writes the same value; it stays "DontCall" until
     * setNEXTCALL is called, and startImagePagerActivity sends it as the NEXT extra.
     */
    private static String NEXTCALL = "DontCall";


	LayoutInflater inflater;

	Context context;

	/**
	 * Reassigned on every getView and inside every click handler, so it holds whichever row was
	 * bound or clicked last; handlers fetch their own Pin by position before using it.
	 */
	Pin pin = new Pin();
	private ArrayList<Pin> pins;

	public TrendingLatestAdapter(Context context, ArrayList<Pin> _pin) {

		// Resource id 0 is passed because getView inflates its own layout; the list reference
		// passed here is the same one stored in pins.
		super(context, 0,_pin);
		pins = _pin;

		this.context = context;
		this.mRandom = new Random();

	}

    public static String getNEXTCALL() {
        return NEXTCALL;
    }

    public static void setNEXTCALL(String NEXTCALL) {
        TrendingLatestAdapter.NEXTCALL = NEXTCALL;
    }

    @Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * The argument must be a different list from pins: clear runs first, so passing the adapter's
	 * own list would empty it before addAll copies anything.
	 */
	public void updatePinsList(ArrayList<Pin> _pin) {
		pins.clear();
		pins.addAll(_pin);
		this.notifyDataSetChanged();
	}

	/**
	 * Holder for the views of a grid item.
	 */
	static class ViewHolderItem {
		ImageView save, buy, share;
		TextView likeL,pin_name,priceL,save_numb;
		ProgressBar progressBar_img;
		ResizableImageView imgurl;
		RoundedImageView submitter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		/**
		 * Create a new view for an adapter position
		 */

		ViewHolderItem viewHolder;
		// A cell is inflated and its views are looked up only when no recycled view is offered; a
		// recycled view brings its holder back through the tag set below.
		if (convertView == null) {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.trending_layout_new_ver_latest, parent,
						false);
				viewHolder = new ViewHolderItem();
				viewHolder.buy = (ImageView) convertView
						.findViewById(R.id.buy);
				viewHolder.save = (ImageView) convertView
						.findViewById(R.id.save);
                viewHolder.share = (ImageView) convertView
                        .findViewById(R.id.share);
                viewHolder.imgurl = (ResizableImageView) convertView
                        .findViewById(R.id.imgurl);
                viewHolder.priceL = (TextView) convertView
                        .findViewById(R.id.priceL);
                viewHolder.likeL = (TextView) convertView
                        .findViewById(R.id.likeL);
                viewHolder.submitter = (RoundedImageView) convertView
                        .findViewById(R.id.submitter);
                viewHolder.save_numb = (TextView) convertView
                        .findViewById(R.id.likeL);
                viewHolder.pin_name = (TextView) convertView
                        .findViewById(R.id.pin_name);
				convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		pin = pins.get(position);

		// For a null entry nothing is rebound, so a recycled cell keeps the previous row's text,
		// images and listeners.
		if (pin != null) {
                progressBar_img = (ProgressBar) convertView.findViewById(R.id.progress_img);

                viewHolder.pin_name.setText(pin.getProductName());

                viewHolder.priceL.setText(pin.getPrice());
                // Out of stock takes precedence over discount: a pin that is out of stock and has
                // ondiscount "Y" gets the out-of-stock icon.
                if (pin.getOut_of_stock()) {
                    viewHolder.buy.setImageResource(R.drawable.ic_action_buy_outof_stock);
                }
                else if(pin.getOndiscount().equals("Y")){
                    viewHolder.buy.setImageResource(R.drawable.ic_action_buy_discount);
                }
                else {
                    viewHolder.buy.setImageResource(R.drawable.ic_action_buy);
                }

                // Listeners are set again on each bind because recycled views would otherwise
                // still point at the position of the row they showed before.
                viewHolder.buy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pin = pins.get(position);
                        if(pin.getOut_of_stock()){
                            Toast.makeText(
                                    context,
                                    context.getResources().getString(R.string.out_of_stock),
                                    Toast.LENGTH_LONG).show();
                        }else {
                            PaymentOptions paymentOptions = new PaymentOptions(context);
                            paymentOptions.showPaymentOptionsDialog(pin);
                        }

                    }
                });
                viewHolder.likeL.setText(pin.getLikes());

                ElvatecSettings.imageLoader.displayImage(pin.getSubmitterImg(), viewHolder.submitter,
                        ElvatecSettings.Options.options);
                viewHolder.submitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pin = pins.get(position);

                        PeopleFunctionality.getPopup(context, pin.getSubmitterUserobj());

                    }
                });
                viewHolder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pin = pins.get(position);
                        ShareFunctionality.share(context,pin,"latest");
                    }
                });

				ElvatecSettings.imageLoader
                        .displayImage(pin.getProductUrl(),
								viewHolder.imgurl,
								ElvatecSettings.Options.options);

                viewHolder.imgurl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startImagePagerActivity(position);

                    }
                });

                // userLiked is compared as the string "true"; both branches set icon and enabled
                // state so a recycled cell does not keep the previous row's saved look.
                if (pin.getUserLiked().equals("true")) {
                    viewHolder.save.setImageResource(R.drawable.c_action_saved);
                    viewHolder.save.setEnabled(false);
                } else {
                    viewHolder.save.setImageResource(R.drawable.c_action_unsaved);
                    viewHolder.save.setEnabled(true);
                }

			// A final copy is needed for the anonymous listener; it points at this cell's holder.
			final ViewHolderItem finalViewHolder = viewHolder;
			viewHolder.save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				pin = pins.get(position);

					// Text "null" counts as 0, so a save shows 1; text "4" becomes 5; any other
					// non-numeric text makes Integer.valueOf throw NumberFormatException before
					// anything is changed.
					int save_number = Integer.valueOf((String.valueOf(finalViewHolder.save_numb
							.getText()).equals("null")) ? "0"
							: String.valueOf(finalViewHolder.save_numb
							.getText()));


						finalViewHolder.save_numb.setText(String.valueOf(save_number+1));
						finalViewHolder.save
								.setImageResource(R.drawable.c_action_saved);
                        // The pin is also marked liked below, so when this row is bound again
                        // getView shows it saved and disabled.
                        finalViewHolder.save.setClickable(false);
                        pin.setLiked("true");
                        pin.setSave(String.valueOf(save_number+1));
                        // The request map sends the pin id under both item_id and pin_id, plus the
                        // submitter id.
                        HashMap<String, String> trend_save = new HashMap<String, String>();

                        trend_save.put("submitter_id",pin.getSubmitterId());
                        trend_save.put("item_id", pin.getId());
                        trend_save.put("pin_id", pin.getId());
                        // Only constructed with the "save" action; nothing keeps the instance or
                        // reads a result here.
                        new SaveFunctionality(
                                context, trend_save, "save");

					
				}
			});
		

		}

		return convertView;
	}

    /**
     * Only the tapped pin is sent, as DATA with IMAGE_POSITION 0, together with the shared
     * NEXTCALL value as NEXT.
     */
    private void startImagePagerActivity(int POSITION) {

        int start,end = 0;
        if((POSITION+10)>pins.size()){
            start = POSITION;
            end = pins.size();
        }
        else{
            start = POSITION;
            end = POSITION+10;
        }
        Intent detailpage = new Intent(context,
                ImageDetailedViewPagerActivity.class);

        detailpage.putExtra("DATA", pins.get(POSITION));
        detailpage.putExtra("IMAGE_POSITION", 0);
        detailpage.putExtra("Pin_number", "MULTIPLE");
        detailpage.putExtra("NEXT", getNEXTCALL());
        // context must be an Activity, because right after this call it is cast to Activity to set
        // the slide transition.
        context.startActivity(detailpage);
        ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }


}
