/*
 * Turns messages whose first part holds product JSON into product cards in the chat list.
 * getProductInfo decodes that JSON into a ProductInfo, which both parseContent (for binding) and
 * getMessagePreview (for the one-line preview) use. bindCellHolder fills a CellHolder's views and
 * loads the product image through Picasso. It then uses the redeem and stock flags to choose which
 * of two buttons to show. The green button carries its ProductInfo as a view tag, and onClick,
 * shared by every bound card, reads that tag to open the activity class given to the constructor.
 */
package com.calroto.atlas.messagetypes.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calroto.atlas.R;
import com.calroto.atlas.messagetypes.AtlasCellFactory;
import com.calroto.atlas.messagetypes.singlepartimage.SinglePartImageCellFactory;
import com.calroto.atlas.util.Log;
import com.calroto.atlas.util.Util;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Identity;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * ProductCellFactory renders messages whose first part has the MIME type
 * "application/json+productcard" as a product card with buy / redeem buttons.
 */

public class ProductCellFactory extends AtlasCellFactory<ProductCellFactory.CellHolder, ProductCellFactory.ProductInfo> implements View.OnClickListener{
    public static final String MIME_TYPE = "application/json+productcard";
    /**
     * Every image request from this factory is tagged with SinglePartImageCellFactory's simple
     * class name, so Picasso groups them under that one tag.
     */
    private static final String PICASSO_TAG = SinglePartImageCellFactory.class.getSimpleName();

    //==============================================================================================
    // Member variables
    //==============================================================================================

    private final WeakReference<Activity> mActivity;
    private final Picasso mPicasso;
    /**
     * Activity class that onClick starts; it is set once, in the constructor.
     */
    private Class detailActivityClass=null;

    //==============================================================================================
    // Static methods
    //==============================================================================================

    private static final int PLACEHOLDER = R.drawable.atlas_message_item_cell_placeholder;

    /**
     * Checks only the first message part, so the message must have at least one part; later parts
     * never affect the result.
     */
    public static boolean isType(Message message) {
        MessagePart part = message.getMessageParts().get(0);
        return part.getMimeType().equals(MIME_TYPE);
    }


    /**
     * Returns the JSON's chat_message text, or "" while the part's content is not ready; the
     * sender name is not added here.
     */
    public static String getMessagePreview(Context context, Message message) {
        MessagePart part = message.getMessageParts().get(0);
        ProductInfo product = getProductInfo(message,"");
        return part.isContentReady() ?product.getString():"";

    }

    //==============================================================================================
    // Cell Factory implementation
    //==============================================================================================

    @Override
    public boolean isBindable(Message message) {
        return isType(message);
    }

    /**
     * The activity is held weakly, so onClick does nothing once it has been collected; 256*1024 is
     * passed unchanged to the AtlasCellFactory constructor.
     */
    public ProductCellFactory(Activity activity, Class detailActivity , Picasso picasso) {
        super(256*1024);
        mActivity = new WeakReference<Activity>(activity);
        this.detailActivityClass = detailActivity;
        mPicasso = picasso;
    }

    @Override
    public CellHolder createCellHolder(ViewGroup cellView,  boolean isMe, LayoutInflater layoutInflater) {
        // With attachToRoot set to true, inflate adds the card to cellView and returns cellView,
        // so the CellHolder looks up the card's ids inside it.
        View v = layoutInflater.inflate(R.layout.custom_message_item_product_card, cellView, true);
        return new CellHolder(v);
    }

    @Override
    public ProductInfo parseContent(LayerClient layerClient, Message message) {
        ProductInfo productInfo;
        // A non-null sender gives a prefix such as "Display Name: ", stored as participantName;
        // with no sender it stays "".
        Identity sender = message.getSender();
        String name="";
        if(sender != null) {
             name = Util.getDisplayName(sender) + ": ";
        }
        productInfo = getProductInfo(message,name);

        return  productInfo;
    }



    @Override
    public void bindCellHolder(final CellHolder cellHolder, final ProductInfo product, Message message, CellHolderSpecs specs) {
        // The spinner stays visible until Picasso reports success or error, and either callback
        // hides it.
        cellHolder.progressBar.setVisibility(View.VISIBLE);

        cellHolder.txtProductName.setText(product.productName);
        cellHolder.txtProductDesc.setText(product.productDesc);
        // The image is fitted inside specs.maxWidth by specs.maxHeight and only ever shrunk; the
        // placeholder shows while it loads.
        mPicasso
                .load(product.productImageUri)
                .tag(PICASSO_TAG)
                .placeholder(PLACEHOLDER)
                .centerInside().resize(specs.maxWidth, specs.maxHeight).onlyScaleDown()
                .into(cellHolder.imgProduct, new Callback() {
                    @Override
                    public void onSuccess() {
                        cellHolder.progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError() {
                        cellHolder.progressBar.setVisibility(View.INVISIBLE);
                    }
                });
        // Both buttons are hidden first, so a reused holder keeps nothing from the message it
        // showed before; each branch below then shows one button.
        cellHolder.btnGreen.setVisibility(View.GONE);
        cellHolder.btnGrey.setVisibility(View.GONE);

        if(product.productIsRedeem) {

            // Zero or negative means enough points, so Redeem is offered; for example, 150 falls
            // through and the grey button reads "150 " followed by the short points label.
            if (product.productReedeemPointsDiff <= 0) {
                // onClick reads this tag, and only the green button gets one, so only green
                // buttons lead to the detail screen.
                cellHolder.btnGreen.setTag(product);
                cellHolder.btnGreen.setText(R.string.custom_button_redeem);
                cellHolder.btnGreen.setVisibility(View.VISIBLE);
                cellHolder.btnGreen.setOnClickListener(this);
                cellHolder.btnGrey.setVisibility(View.GONE);
            } else if (product.productReedeemPointsDiff > 0) {

                cellHolder.btnGrey.setText(String.valueOf(product.productReedeemPointsDiff) + " " + mActivity.get().getResources().getString(R.string.custom_button_points_short));
                cellHolder.btnGrey.setVisibility(View.VISIBLE);
                cellHolder.btnGreen.setVisibility(View.GONE);

            }

            // In redeem mode the price is shown as a points amount, not a currency amount.
            cellHolder.txtProductPrice.setText(product.productPrice + " " + mActivity.get().getResources().getString(R.string.custom_text_points));
        }else{
            // Stock is checked only for non-redeem products, and an out-of-stock card gets the
            // grey label with no click listener.
            if(!product.productInStock) {
                cellHolder.btnGrey.setText(R.string.custom_button_no_stock);
                cellHolder.btnGrey.setVisibility(View.VISIBLE);
                cellHolder.btnGreen.setVisibility(View.GONE);
                cellHolder.txtProductPrice.setText("₹ " + product.productPrice);
            }else{
                cellHolder.btnGreen.setTag(product);
                cellHolder.btnGreen.setText(R.string.custom_button_buy);
                cellHolder.btnGreen.setVisibility(View.VISIBLE);
                cellHolder.btnGreen.setOnClickListener(this);
                cellHolder.btnGrey.setVisibility(View.GONE);
                cellHolder.txtProductPrice.setText("₹ " + product.productPrice);
            }
        }



    }

    //==============================================================================================

    @Override
    public void onClick(View view) {
        // The weak reference may already be cleared, and then the tap is ignored.
        Activity activity = mActivity.get();
        if (activity == null) return;
        ProductInfo pi = (ProductInfo)view.getTag();
        Intent intent=new Intent(activity,detailActivityClass);
        // The int id is sent as a string, so 42 becomes "42"; chatFromDetail travels under its own
        // extra key.
        intent.putExtra("product_id",String.valueOf(pi.productId));
        intent.putExtra("call_from_chat_message",pi.chatFromDetail);

        activity.startActivity(intent);

    }

    //==============================================================================================
    // Cell Holder
    //==============================================================================================

    public static class CellHolder extends AtlasCellFactory.CellHolder {
        /**
         * These views are looked up once per holder and reused on every bind.
         */
        TextView txtProductName,txtProductPrice,txtProductDesc;
        ImageView imgProduct;
        Button btnGreen,btnGrey;
        ProgressBar progressBar;

        public CellHolder(View view) {
            txtProductName = (TextView)view.findViewById(R.id.card_product_name);
            txtProductPrice = (TextView)view.findViewById(R.id.card_product_price);
            txtProductDesc = (TextView)view.findViewById(R.id.card_product_description);
            imgProduct = (ImageView) view.findViewById(R.id.card_product_image);
            btnGreen = (Button)view.findViewById(R.id.card_green_button);
            btnGrey = (Button)view.findViewById(R.id.card_grey_button);
            progressBar = (ProgressBar)view.findViewById(R.id.cell_progress);
        }
    }

    //==============================================================================================
    // ParsedContent class
    //==============================================================================================

    public static class ProductInfo implements ParsedContent {
        /**
         * Filled field by field from the JSON in getProductInfo; the no-argument constructor
         * leaves every field at its Java default.
         */
        public int productId;
        public String chatMessage;
        public String productName;
        public String productDesc;
        public String productPrice;
        public String productImageUrl;
        public String participantName;
        public boolean productInStock;
        public  boolean productIsRedeem;
        public int productReedeemPointsDiff;


        /**
         * Set only when the JSON has product_image_url; otherwise it stays null and is passed to
         * Picasso as is.
         */
        private Uri productImageUri;
        public boolean chatFromDetail=false;

        /**
         * Only the four-argument constructor sets this; instances built by getProductInfo keep 0.
         */
        private int size;

        public  ProductInfo(){

        }
        public ProductInfo(String pName,String pPrice,String pDescription,String participantName){
            this.productName = pName;
            this.productPrice = pPrice;
            this.productDesc = pDescription;
            // Sums the byte lengths of name, price and description. At this point productImageUri
            // is still null, so its term adds 0, and a null argument would throw here.
            size = productName.getBytes().length+productPrice.getBytes().length+productDesc.getBytes().length+(productImageUri != null ? productImageUri.toString().getBytes().length : 0);
        }
        @Override
        public int sizeOf() {
            // Returns the value computed in the constructor, not a fresh measure of the current
            // fields.
            return size;
        }

        public String getString() {
            return chatMessage;
        }
    }

    /**
     * Always returns a ProductInfo, even when parsing fails, so callers never receive null from
     * here.
     */
    public static ProductInfo getProductInfo(Message message,String name){
        MessagePart part = message.getMessageParts().get(0);
        ProductInfo info = new ProductInfo();
        try {
            if(!part.equals(null)) {
                // The raw bytes are decoded with the platform default charset before being parsed
                // as a JSON object.
                JSONObject infoObject = new JSONObject(new String(part.getData()));
                // product_id is read as a string and converted, so "42" yields 42, while a
                // non-numeric value throws and stops parsing at this point.
                info.productId = infoObject.has("product_id") ? Integer.valueOf(infoObject.getString("product_id")) : 0;
                info.productName = infoObject.has("product_name") ? infoObject.getString("product_name") : "";
                info.productPrice = infoObject.has("product_price") ? infoObject.getString("product_price") : "";
                info.productDesc = infoObject.has("product_desc") ? infoObject.getString("product_desc") : "";
                info.productImageUrl = infoObject.has("product_image_url") ? infoObject.getString("product_image_url") : "";
                // Defaults for missing keys are: in stock true, redeem false, points difference 0,
                // detail flag false, and every text field "".
                info.productInStock = infoObject.has("product_instock") ? infoObject.getBoolean("product_instock") : true;
                info.productIsRedeem = infoObject.has("product_redeem") ? infoObject.getBoolean("product_redeem") : false;
                info.productReedeemPointsDiff= infoObject.has("product_redeem_points") ? infoObject.getInt("product_redeem_points") : 0;
                info.chatMessage = infoObject.has("chat_message") ? infoObject.getString("chat_message") : "";
                info.chatFromDetail= infoObject.has("chat_from_product_detail") ? infoObject.getBoolean("chat_from_product_detail") : false;

                // The key is checked again so that a missing URL leaves the Uri null rather than
                // parsing "".
                if (infoObject.has("product_image_url")) {
                    Uri uri = Uri.parse(infoObject.getString("product_image_url"));
                    info.productImageUri = uri;
                }
                // The name is assigned last, so any exception above leaves participantName null.
                info.participantName=name;
            }
       } catch (Exception e) {
            // On any exception the fields assigned before it keep their values and the rest keep
            // their defaults; the error is logged only when ERROR logging is enabled.
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e(e.getMessage(), e);
            }
        }
        return info;
    }
}
