/*
 * Binds a list of Pin products into trending rows that show the name, price, likes, the
 * submitter's avatar and the product image. Each row has actions to buy, share, save, view the
 * submitter or open a detail pager. getView inflates a row only when no recycled view is given,
 * keeps its child views in a ViewHolderItem tag, and sets data, icons and listeners on every call.
 * Buy and price taps go straight to the payment dialog unless the pin is out of stock. The pins
 * list is shared with the ArrayAdapter base, and the pin field is reassigned by every bind and
 * click.
 */
package elvatec.trending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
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
import com.elvatec.android.functionality.PaymentOptions;
import com.elvatec.android.functionality.SaveFunctionality;
import com.elvatec.android.functionality.ShareFunctionality;
import com.elvatec.android.parsingobjects.Pin;
import com.elvatec.android.util.ResizableImageView;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;
import elvatec.people.PeopleFunctionality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TrendingAdapter extends ArrayAdapter<Pin> {

    private static final SparseArray<Double> sPositionHeight = new SparseArray<Double>();
    /**
     * Static, so every TrendingAdapter instance shares one value; it starts as "DontCall" and is
     * read or written only through the accessors below.
     */
    private static String NEXTCALL = "DontCall";
    private final Random mRandom;
    /**
     * Overwritten by getView and by each click handler, so it refers to the most recently touched
     * row, not to any fixed one.
     */
    Pin pin = new Pin();
    Context context;
    LayoutInflater inflater;
    ProgressBar progressBar_img;
    /**
     * The same list object passed to super, so clearing or filling it changes what the base
     * adapter reports.
     */
    private ArrayList<Pin> pins;

    public TrendingAdapter(Context context,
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
     * Mutates the shared list instead of replacing it. If the argument is that same list, clear
     * runs first and addAll then has nothing to add, so the adapter ends up empty.
     */
    public void updatePinsList(ArrayList<Pin> _pin) {
        this.pins.clear();
        this.pins.addAll(_pin);
		/** Notify the adapter that the data has changed */
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are inflated only when convertView is null. Because recycled rows may carry another
        // position's content, every field and listener below is set again.
        ViewHolderItem viewHolder;
        // check if the view already exists if so, no need to inflate and
        // findViewById again!
        if (convertView == null) {
            // inflate the layout
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.trending_layout_new_ver,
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
            // save_numb and likeL resolve to the same R.id.likeL view, so saving updates the likes
            // label.
            viewHolder.save_numb = (TextView) convertView.findViewById(R.id.likeL);
            viewHolder.pin_name = (TextView) convertView
                    .findViewById(R.id.pin_name);
            convertView.setTag(viewHolder);
        } else {
            // recycle the already inflated view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        pin = pins.get(position);

        // A null pin leaves the view exactly as it was and returns it unbound.
        if (pin != null) {
            progressBar_img = (ProgressBar) convertView
                    .findViewById(R.id.progress_img);

            viewHolder.pin_name.setText(pin.getProductName());

            // Unlike the rewards list, this shows the pin's price string as it is.
            viewHolder.priceL.setText(pin.getPrice());
            // Buy icon reflects stock and discount state
            if (pin.getOut_of_stock()) {
                viewHolder.buy.setImageResource(R.drawable.ic_action_buy_outof_stock);
            } else {
                // The discount icon appears only when getOndiscount is exactly "Y"; any other
                // value, including "y", gets the normal buy icon.
                if (pin.getOndiscount().equals("Y"))
                    viewHolder.buy.setImageResource(R.drawable.ic_action_buy_discount);
                else
                    viewHolder.buy.setImageResource(R.drawable.ic_action_buy);
            }

            viewHolder.buy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is final and captured, so this fetches the row's own pin even
                    // if the shared field now holds another row's pin.
                    pin = pins.get(position);
                    if (pin.getOut_of_stock()) {
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        R.string.out_of_stock), Toast.LENGTH_LONG).show();
                    } else {
                        // No points check is made here; every in-stock pin opens the payment
                        // dialog.
                        PaymentOptions paymentOptions = new PaymentOptions(context);
                        paymentOptions.showPaymentOptionsDialog(pin);
                    }


                }
            });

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
                        PaymentOptions paymentOptions = new PaymentOptions(context);
                        paymentOptions.showPaymentOptionsDialog(pin);
                    }

                }
            });


            viewHolder.likeL.setText(pin.getLikes());
            ElvatecSettings.imageLoader.displayImage(
                    pin.getSubmitterImg(), viewHolder.submitter,
                    ElvatecSettings.Options.options);

            // Tapping the avatar opens a people popup for the pin's submitter user object.
            viewHolder.submitter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pin = pins.get(position);
                    PeopleFunctionality.getPopup(context,
                            pin.getSubmitterUserobj());
                }
            });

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

            // Exact, case-sensitive match: only "true" marks the pin as saved and disables the
            // save button.
            if (pin.getUserLiked().equals("true")) {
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

                    // Reads the likes label as a number, mapping the text "null" to 0. Example:
                    // "null" becomes 1 and "7" becomes 8. Non-numeric text throws
                    // NumberFormatException.
                    int save_number = Integer
                            .valueOf(String.valueOf(item.save_numb.getText())
                                    .equals("null") ? "0" : String
                                    .valueOf(item.save_numb.getText()));

                    item.save_numb.setText(String.valueOf(save_number + 1));
                    item.save.setImageResource(R.drawable.c_action_saved);
                    // Blocks further taps until the row is bound again, when the liked flag set
                    // below makes getView disable the button.
                    item.save.setClickable(false);
                    pin.setLiked("true");
                    pin.setSave(String.valueOf(save_number + 1));

                    // Both item_id and pin_id are set from pin.getId() before the map goes to
                    // SaveFunctionality.
                    HashMap<String, String> trend_save = new HashMap<String, String>();
                    trend_save.put("submitter_id", pin.getSubmitterId());
                    trend_save.put("item_id", pin.getId());
                    trend_save.put("pin_id", pin.getId());

                    new SaveFunctionality(
                            context, trend_save, "save");

                }
            });

        }

        return convertView;

    }

    /**
     * Starts the detail pager with only the tapped pin as DATA, at image 0 and flagged "MULTIPLE".
     * The context is cast to Activity for the slide transition, so it must be one.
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
     * The cached child views of one row, attached as its tag.
     */
    static class ViewHolderItem {
        ImageView save, share, buy;
        RoundedImageView submitter;
        ResizableImageView imgurl;
        TextView priceL, likeL, pin_name, save_numb;
        ProgressBar progressBar_img;
    }
}
