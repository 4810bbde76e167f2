/*
 * Binds a list of Pin rewards into rows that show the product name, required points, likes, the
 * submitter's avatar and the product image, and lets the user redeem, share, save or open a detail
 * pager. getView inflates a row once, caches its child views in a ViewHolderItem, and then sets
 * the data and click listeners again on every call. A redeem tap compares the pin's required
 * points with a total_points value read from offline storage, then either shows a shortage toast
 * or opens the payment dialog. The pins list is shared with the ArrayAdapter base class, and the
 * pin field is overwritten by every bind and every click.
 */
package elvatec.redeempoints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.PaymentOptions;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.functionality.ShareFunctionality;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.MiscUtility;
import com.elvatec.android.util.ResizableImageView;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RewardProductsAdapter extends ArrayAdapter<Pin> {

    private static final SparseArray<Double> sPositionHeight = new SparseArray<Double>();
    /**
     * Static, so one value is shared by every RewardProductsAdapter instance; it starts as
     * "DontCall" and changes only through the two accessors below.
     */
    private static String NEXTCALL = "DontCall";
    private final Random mRandom;
    /**
     * Scratch reference to the pin being bound or clicked; getView and each click handler reassign
     * it, so it holds whichever row was touched last rather than a fixed row.
     */
    Pin pin = new Pin();
    Context context;
    LayoutInflater inflater;
    ProgressBar progressBar_img;
    /**
     * Same list object handed to the ArrayAdapter constructor, so changing its contents changes
     * what the base class counts and returns.
     */
    private ArrayList<Pin> pins;

    public RewardProductsAdapter(Context context,
                       ArrayList<Pin> _pin) {
        super(context, 0, _pin);
        this.pins = _pin;
        this.context = context;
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

    /**
     * Replaces the contents in place rather than swapping the reference, so pins stays the base
     * adapter's list. If _pin is that same list, clear empties it before addAll runs, which leaves
     * the adapter empty.
     */
    public void updatePinsList(ArrayList<Pin> _pin) {
        this.pins.clear();
        this.pins.addAll(_pin);
        /** Notify the adapter that the data has changed */
        notifyDataSetChanged();
    }




    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A non-null convertView is reused, and its ViewHolderItem tag saves repeated findViewById
        // calls. Text, images and listeners are still set on each call because a recycled row may
        // have shown another position.
        ViewHolderItem viewHolder;
        // check if the view already exists if so, no need to inflate and
        // findViewById again!
        if (convertView == null) {
            // inflate the layout
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rewards_redeem_layout,
                    parent, false);

            // Create a ViewHolder and store references to the child views
            viewHolder = new ViewHolderItem();
            viewHolder.buy = (ImageView) convertView.findViewById(R.id.buy);
            viewHolder.save = (ImageView) convertView.findViewById(R.id.save);
            viewHolder.share = (ImageView) convertView.findViewById(R.id.share);
            viewHolder.imgurl = (ResizableImageView) convertView
                    .findViewById(R.id.imgurl);
            viewHolder.priceL = (TextView) convertView.findViewById(R.id.priceL);
            viewHolder.likeL = (TextView) convertView.findViewById(R.id.likeL);
            viewHolder.submitter = (RoundedImageView) convertView
                    .findViewById(R.id.submitter);
            // save_numb and likeL are both looked up by R.id.likeL, so they refer to the same
            // TextView; the save counter below reads and writes the likes text.
            viewHolder.save_numb = (TextView) convertView.findViewById(R.id.likeL);
            viewHolder.pin_name = (TextView) convertView
                    .findViewById(R.id.pin_name);
            convertView.setTag(viewHolder);
        } else {
            // recycle the already inflated view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        pin = pins.get(position);

        // A null entry skips all binding, and the view is returned showing whatever it held
        // before.
        if (pin != null) {
            // The click listeners below capture this value at bind time; a later change to the
            // pin's points reaches them only when the row is bound again.
            final int required_points=pin.getRequired_points();
            progressBar_img = (ProgressBar) convertView
                    .findViewById(R.id.progress_img);

            viewHolder.pin_name.setText(pin.getProductName());

            // For example, 500 is shown as "500 Points".
            viewHolder.priceL.setText(String.valueOf(required_points+" Points"));

            viewHolder.buy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reloads this row's pin by its captured position because the shared pin field
                    // may have been overwritten since by another row's bind.
                    pin = pins.get(position);
                    if (pin.getOut_of_stock()) {
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        R.string.out_of_stock), Toast.LENGTH_LONG).show();
                    } else {
                        // total_points is stored as a string, and parseInt throws
                        // NumberFormatException if it is not a plain decimal integer. Example:
                        // required 500 and stored 350 give a difference of 150 and the centred
                        // shortage toast; a stored value of 500 or more opens the payment dialog.
                        int total_points=Integer.parseInt(GetOfflineData.retriveOfflineResponse("total_points",
                                context));
                        int difference_points=required_points-total_points;
                        if(total_points < required_points){
                            String points_short_msg=MiscUtility.getShortagePointText(difference_points);
                            Toast toast=Toast.makeText(context,points_short_msg,Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            PaymentOptions paymentOptions = new PaymentOptions(context);
                            paymentOptions.showPaymentOptionsDialog(pin);
                        }

                    }


                }
            });

            // Tapping the points label runs the same out-of-stock, points and payment checks as
            // the buy icon.
            viewHolder.priceL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pin = pins.get(position);
                    if (pin.getOut_of_stock()) {
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        R.string.out_of_stock), Toast.LENGTH_LONG).show();
                    } else {
                        int total_points=Integer.parseInt(GetOfflineData.retriveOfflineResponse("total_points",
                                context));
                        int difference_points=required_points-total_points;
                        if(total_points < required_points){
                            String points_short_msg=MiscUtility.getShortagePointText(difference_points);
                            Toast toast=Toast.makeText(context,points_short_msg,Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            PaymentOptions paymentOptions = new PaymentOptions(context);
                            paymentOptions.showPaymentOptionsDialog(pin);
                        }

                    }

                }
            });


            viewHolder.likeL.setText(pin.getLikes());
            ElvatecSettings.imageLoader.displayImage(
                    pin.getSubmitterImg(), viewHolder.submitter,
                    ElvatecSettings.Options.options);

            viewHolder.share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pin = pins.get(position);
                    ShareFunctionality.share(context,
                            pin, "trending");
                }
            });

            ElvatecSettings.imageLoader.displayImage(pin.getProductUrl(),
                    viewHolder.imgurl, ElvatecSettings.Options.options);


            viewHolder.imgurl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.startAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.image_click));
                    startImagePagerActivity(position);
                }
            });
            // The comparison ignores case, so "TRUE" also counts as saved. A saved pin shows the
            // filled icon and its save button is disabled.
            String saved = pin.getUserLiked();

            if (saved.toLowerCase().equals("true")) {
                viewHolder.save.setImageResource(R.drawable.c_action_saved);
                viewHolder.save.setEnabled(false);
            } else {
                viewHolder.save.setImageResource(R.drawable.c_action_unsaved);
                viewHolder.save.setEnabled(true);
            }

            final ViewHolderItem item = viewHolder;
            viewHolder.save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pin = pins.get(position);

                    // Parses the current likes text, counting the literal text "null" as 0.
                    // Example: "12" becomes 13 and is written to both the label and the pin. Any
                    // other non-numeric text throws NumberFormatException.
                    int save_number = Integer
                            .valueOf(String.valueOf(item.save_numb.getText())
                                    .equals("null") ? "0" : String
                                    .valueOf(item.save_numb.getText()));

                    item.save_numb.setText(String.valueOf(save_number + 1));
                    item.save.setImageResource(R.drawable.c_action_saved);
                    // Only clickability is turned off here; the next bind calls setEnabled based
                    // on the liked flag set on the pin just below.
                    item.save.setClickable(false);
                    pin.setLiked("true");
                    pin.setSave(String.valueOf(save_number + 1));

                    // item_id and pin_id both carry pin.getId().
                    HashMap<String, String> trend_save = new HashMap<String, String>();
                    trend_save.put("submitter_id", pin.getSubmitterId());
                    trend_save.put("item_id", pin.getId());
                    trend_save.put("pin_id", pin.getId());

                    // The constructor is called only for its effect, and the new instance is not
                    // kept.
                    new SaveFunctionality(
                            context, trend_save, "save");

                }
            });

        }

        return convertView;

    }

    /**
     * Opens the detail pager for the one pin at position, starting at image 0 and flagged
     * "MULTIPLE". The context must be an Activity because it is cast to one to set the slide
     * transition; any other Context throws ClassCastException.
     */
    private void startImagePagerActivity(int position) {
        int limit = position + 10;
        if (position + 10 < pins.size()) {
            limit = position + 10;
        } else {
            limit = pins.size();
        }

        Intent detailpage = new Intent(context, ImageDetailedViewPagerActivity.class);
        detailpage.putExtra("DATA", pins.get(position));
        detailpage.putExtra("IMAGE_POSITION", 0);

        detailpage.putExtra("Pin_number", "MULTIPLE");
        context.startActivity(detailpage);
        ((Activity) context).overridePendingTransition(
                R.anim.right_in, R.anim.left_out);
    }

    /**
     * Holds the child views of one inflated row and is stored as that row's tag, so recycled rows
     * skip the lookups.
     */
    static class ViewHolderItem {
        ImageView save, share, buy;
        RoundedImageView submitter;
        ResizableImageView imgurl;
        TextView priceL, likeL, pin_name, save_numb;
    }
}
