/*
 * Binds the user's purchase orders to rows of c_buy_orders_layout, reusing inflated rows through a
 * ViewHolderItem kept in each row's tag. getView picks the row's single action from its payment
 * method and order status: an underlined cancel link, a mark-delivered button, or a pay-now
 * button. Cancel and deliver send a PUT with previous_state and state on a background AsyncTask.
 * Back on the UI thread, the task writes the server's order into pins, refreshes that row's status
 * texts and logs an analytics event. The share, image and pay-now handlers start other activities
 * through context, and the image and pay-now handlers cast it to Activity, so the adapter must be
 * built with an Activity.
 */
package com.elvatec.android.buy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.parsingobjects.PinOrders;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyOrdersAdapter extends ArrayAdapter<PinOrders>{

	//Get the Array
	ArrayList<PinOrders> pins;
	/**
	 * Holds whichever order was bound or clicked most recently, not one row's order. Every click
	 * handler reloads it from pins by position before use, because a later getView call for
	 * another row overwrites it; the cancel and deliver tasks keep their own copy.
	 */
	PinOrders pin  = new PinOrders();
	/**
	 * Obtained from context the first time a row has to be inflated, then reused for every later
	 * inflation.
	 */
	LayoutInflater inflater;
	/**
	 * Serves as the inflater source and as the start point for every dialog, intent and network
	 * call; the image and pay-now handlers also cast it to Activity for transitions and finish.
	 */
	Context context;
	/**
	 * Universal Image Loader's process-wide singleton; that library requires it to be initialised
	 * with a configuration before displayImage is called.
	 */
	protected ImageLoader imageLoader;
	
	// View Holder
		static class ViewHolderItem {
			/**
			 * Holds each child view of one inflated row, so findViewById runs once per inflated
			 * row rather than on every bind; a recycled row keeps the same holder.
			 */
			TextView pin_name;
			TextView pin_merchant;
			ImageView pin_image;
			ImageView cbol_order_discount;
			ImageView shareorder;
			TextView cbol_order_payment_state;
			TextView cbol_order_delivery_status;
			TextView order_status;
			TextView order_number;
			TextView order_date;
			TextView order_eta;
			TextView order_merchant_id;
			TextView order_reason;
			TextView order_prize;
			Button cbol_delivered_button;
			TextView cbol_order_payment_method;
			TextView cbol_points_text;
			TextView cbol_order_sizelabel;
			/**
			 * Whole containers switched per order: points when required points are above zero,
			 * merchant name and merchant order id unless paid with points, and size unless the
			 * size id is 0.
			 */
			RelativeLayout viewPoints;
			RelativeLayout viewMerchantName;
			RelativeLayout viewMerchantOrderId;
			RelativeLayout viewAvlblSize;
			/**
			 * A plain TextView underlined in getView and used as the cancel link, separate from
			 * cbol_delivered_button.
			 */
			TextView btn_cancel_order;
	    }
		
		

	public MyOrdersAdapter(Context context, ArrayList<PinOrders> pins) {
		// getView is overridden and inflates its own layout, so the resource id 0 handed to the
		// superclass is never inflated; the same list is kept in pins for direct indexed access
		// and replacement.
		super(context, 0, pins);
		this.pins = pins ;
		this.context = context;
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Only delegates to the superclass; code that changes pins relies on it to make the list
	 * rebind its visible rows.
	 */
	@Override
	   public void notifyDataSetChanged() {
	     super.notifyDataSetChanged();
	   }
	

	/**
	 * Binds one row in a fixed order: read the order, inflate or recycle the row, reset and choose
	 * the action controls, then fill the common texts, image and price. Every listener captures
	 * position rather than an order, so a click always acts on whatever pins holds at that index.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		// Also overwrites the shared pin field, which is why each handler below reloads pin by
		// position instead of trusting it.
		pin = pins.get(position);
		ViewHolderItem viewHolder = null;
		
		// A null convertView means the list has no row to recycle, so a new row is inflated
		// without attaching it to parent; parent only supplies layout parameters.
		if (convertView == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.c_buy_orders_layout, parent, false);
			
			viewHolder = new ViewHolderItem();
			
			viewHolder.cbol_order_payment_state = (TextView) convertView.findViewById(R.id.cbol_order_payment_state);
			viewHolder.pin_image = (ImageView) convertView.findViewById(R.id.cbol_pin_image);
			viewHolder.shareorder = (ImageView) convertView.findViewById(R.id.shareorder);
			viewHolder.order_date = (TextView) convertView.findViewById(R.id.cbol_order_date);
			viewHolder.pin_name = (TextView) convertView.findViewById(R.id.cbol_pin_name);
			viewHolder.pin_merchant = (TextView) convertView.findViewById(R.id.cbol_order_merchant_name);
			viewHolder.order_eta = (TextView) convertView.findViewById(R.id.cbol_order_eta);
			viewHolder.order_number = (TextView) convertView.findViewById(R.id.cbol_order_number);
			viewHolder.order_status = (TextView) convertView.findViewById(R.id.cbol_order_status);
			viewHolder.order_merchant_id = (TextView) convertView.findViewById(R.id.cbol_order_merchant_id);
			viewHolder.order_reason = (TextView) convertView.findViewById(R.id.cbol_order_reason);
			viewHolder.order_prize = (TextView) convertView.findViewById(R.id.cbol_order_price);
			viewHolder.cbol_delivered_button = (Button) convertView.findViewById(R.id.cbol_delivered_button);
			viewHolder.cbol_order_payment_method = (TextView) convertView.findViewById(R.id.cbol_order_payment_method);
			viewHolder.cbol_points_text= (TextView) convertView.findViewById(R.id.cbol_points_text);
			viewHolder.cbol_order_sizelabel= (TextView) convertView.findViewById(R.id.cbol_order_sizelabel);
			viewHolder.viewPoints  = (RelativeLayout) convertView.findViewById(R.id.viewPoints);
			viewHolder.viewMerchantName  = (RelativeLayout) convertView.findViewById(R.id.viewMerchantName);
			viewHolder.viewMerchantOrderId  = (RelativeLayout) convertView.findViewById(R.id.viewMerchantOrderId);
			viewHolder.viewAvlblSize  = (RelativeLayout) convertView.findViewById(R.id.viewAvlblSize);
			viewHolder.btn_cancel_order = (TextView) convertView.findViewById(R.id.btn_cancel_order);
			
			
			// Stores the holder on the row so the else branch can recover it when the list hands
			// this row back for another position.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// With a null order, the recycled row is returned as it stands, still showing whatever it
		// last displayed.
		if(pin!=null){
			
			
			// Setting the underline bit with OR is harmless on recycled rows, because a bit that
			// is already set stays unchanged.
			viewHolder.btn_cancel_order.setPaintFlags(viewHolder.btn_cancel_order.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			// A size id of 0 marks an order without a size, so the size container is hidden.
			if(pin.getOrder_size_id()==0){
				viewHolder.viewAvlblSize.setVisibility(View.GONE);
			}else{
				viewHolder.viewAvlblSize.setVisibility(View.VISIBLE);
			}
			// Setting the listener replaces any listener left on a recycled row. The shared text
			// is the pin name plus the app's base URL joined to the pin's curl.
			viewHolder.shareorder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pin = pins.get(position);
					
					Toast.makeText(context, "Share this order...", Toast.LENGTH_LONG).show();
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");

					share.putExtra(Intent.EXTRA_SUBJECT, "Check out this elvatec item '" + pin.getPin_name() +  "' I just bought!");
					share.putExtra(Intent.EXTRA_TEXT, "I discovered this awesome product at "+ GlobalApplication.getELVATEC_BASE_URL() + pin.getPin_curl());

					context.startActivity(Intent.createChooser(share, "Share your order"));
					
				}
			});
			// Chooses the payment-state line. Cash on delivery never shows it. PayU shows the
			// readable state unless the payment was only initiated.
			if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_COD))
			{
				viewHolder.cbol_order_payment_state.setVisibility(View.GONE);
			}
			else if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_PAYU))
			{
				if(pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_INITIATED))
				{
					// Payment is only initiated, so hide the payment state
					viewHolder.cbol_order_payment_state.setVisibility(View.GONE);
				}
				else
				{
					viewHolder.cbol_order_payment_state.setVisibility(View.VISIBLE);
					viewHolder.cbol_order_payment_state.setText(pin.getOrder_payment_state_readable());
				}
				
			}
			
			// Orders paid with points have no merchant details, so both merchant containers are
			// hidden.
			if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_POINTS))
			{
				viewHolder.viewMerchantName.setVisibility(View.GONE);
				viewHolder.viewMerchantOrderId.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.viewMerchantName.setVisibility(View.VISIBLE);
				viewHolder.viewMerchantOrderId.setVisibility(View.VISIBLE);

			}
			// Both action controls are hidden before the status checks, so a recycled row never
			// keeps the previous order's action. Any status that no branch below matches ends with
			// no action shown.
			viewHolder.btn_cancel_order.setVisibility(View.GONE);
			viewHolder.cbol_delivered_button.setVisibility(View.GONE);
			// Select Action based on Payment Method 
			if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_COD) || pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_POINTS))
			{
				// Check other Order Status and tweek based on this
				if(pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_PENDING) || pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_STYLIST_ASSIGNED))
				{
					// Only allow cancel
					viewHolder.cbol_delivered_button.setText(R.string.btn_cancel_order);
					viewHolder.cbol_delivered_button.setVisibility(View.GONE);
					// For cash-on-delivery or points orders, cancel is offered only through the
					// underlined link, and only while the order is pending or a stylist is
					// assigned.
					viewHolder.btn_cancel_order.setVisibility(View.VISIBLE);
					// Anonymous classes can only capture final locals, so this final copy gives
					// the dialog and task the holder of the row that was tapped.
					final ViewHolderItem item = viewHolder;
					viewHolder.btn_cancel_order.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							pin = pins.get(position);
							// setCancelable(false) means only the two buttons close the dialog;
							// the negative button has a null listener, so it just dismisses.
							new AlertDialog.Builder(context)
							.setMessage(R.string.dialog_cancel_message)
							.setCancelable(false)
							.setPositiveButton(R.string.dialog_cancel_confirm, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int id)
								{
									// The link is hidden as soon as the cancel is confirmed, which
									// keeps a second tap from sending another request while this
									// one runs.
									item.btn_cancel_order.setVisibility(View.GONE);
									// doInBackground runs the network call on a worker thread;
									// onPostExecute then runs on the UI thread, where the views
									// and pins can be touched.
									new AsyncTask<String, Void , Void>()
									{
										// The tapped row's order: a getView for another row meanwhile does not
										// change it.
										PinOrders pin = pins.get(position);
										@Override
										protected Void doInBackground(
												String... passing) {
											try{
												
												ServiceHandler sh = new ServiceHandler();
												JSONObject json = null;

												List<NameValuePair> postdatastr = new ArrayList<NameValuePair>();
												// The request carries the status the order had when
												// the task was created, plus the cancelled target
												// state. The URL is the process-order base followed
												// by the order id and a slash, so order id 42 gives
												// base + "42/".
												postdatastr.add(new BasicNameValuePair("previous_state", pin.getOrder_status()));
												postdatastr.add(new BasicNameValuePair("state", ElvatecSettings.ORDER_STATUS_ORDER_CANCELLED));
												// Making a request to url and getting response
												String api_url = ElvatecSettings.APICall.ELVATEC_PROCESS_ORDER + pin.getOrder_id() ;
												api_url += "/";
												
												// Sends the form pairs as a PUT through the
												// project's ServiceHandler and returns the response
												// body as a string.
												String jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.PUT, postdatastr);

												Log.d("Buy Response: ", "=> " + jsonStr);

												// Parsing the body throws if it is not a JSON
												// object; the catch below then takes over, and the
												// task's order stays as it was read.
												json = new JSONObject(jsonStr);
												if (json.has("response"))
												{
													// Replaces the task's copy with the server's so
													// onPostExecute shows the new status and puts it
													// in pins for the next rebind of this row.
													pin = PinOrders.fromJson(json.getJSONObject("response"));
													
												}
											}
											catch(Exception e)
											{
												// A failed request or parse is only printed.
												// onPostExecute still runs with the unchanged order,
												// so the row redraws its old status while the cancel
												// link stays hidden until the row is bound again.
												e.printStackTrace();
												e.getMessage();
											}
											
											return null;
										}

										@Override
										protected void onPostExecute(
												Void result) {
											// The list keeps the server's copy, so a rebind of the row shows it.
											pins.set(position, pin);
											// Repeats getView's payment-state rule for the updated
											// order. For PayU states other than initiated, only
											// the text changes; the visibility set by getView is
											// kept.
											if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_COD))
											{
												item.cbol_order_payment_state.setVisibility(View.GONE);
											}
											else if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_PAYU))
											{
												if(pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_INITIATED))
												{
													// Payment is only initiated, so hide the payment state
													item.cbol_order_payment_state.setVisibility(View.GONE);
												}
												else
												{
													item.cbol_order_payment_state.setText(pin.getOrder_payment_state_readable());
												}
												
											}
											// The status and reason come from the server's copy
											// when one was returned, which is how the row shows
											// cancelled without rebinding.
											item.order_status.setText(pin.getOrder_status_readable());
											item.order_reason.setText(pin.getOrder_status_reason());
											// The analytics session is opened around the event log
											// and closed right after it, once per completed
											// cancel.
											Amplitude.startSession();
											HashMap<String, String> logparams = new HashMap<String, String>();
											logparams.put("pin_id", String.valueOf(pin.getPin_id()));
											logparams.put("order_id", String.valueOf(pin.getOrder_id()));
											// Logs ORDER_CANCELLED with the pin id and order id
											// converted to strings.
											ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.ORDER_CANCELLED, logparams);
											Amplitude.endSession();
										}
										
									}.execute();
								}
							})
							.setNegativeButton(R.string.dialog_cancel_cancel, null).show();
							
						}
						
						 
					});
					
				}
				else if(pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_PLACED) || pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_SHIPPED))
				{
					// Mark As Delivered
					viewHolder.cbol_delivered_button.setText(R.string.btn_mark_deliver);
					// Cash-on-delivery or points orders that are placed or shipped get a
					// mark-delivered button instead of the cancel link.
					viewHolder.cbol_delivered_button.setVisibility(View.VISIBLE);
					final ViewHolderItem  item = viewHolder;
					viewHolder.cbol_delivered_button.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							pin = pins.get(position);
							// Unlike cancel, delivery needs no confirmation: the button hides at
							// once and the request starts straight away.
							item.cbol_delivered_button.setVisibility(View.GONE);
							new AsyncTask<String, Void , Void>()
							{
								// The task reads its own order when it is created, so rows bound
								// later for other positions do not change which order is updated.
								PinOrders pin = pins.get(position);
								@Override
								protected Void doInBackground(
										String... passing) {
									try{
										
										ServiceHandler sh = new ServiceHandler();
										JSONObject json = null;

										List<NameValuePair> postdatastr = new ArrayList<NameValuePair>();
										// Same request shape as cancel, but the target state is
										// delivered.
										postdatastr.add(new BasicNameValuePair("previous_state", pin.getOrder_status()));
										postdatastr.add(new BasicNameValuePair("state", ElvatecSettings.ORDER_STATUS_ORDER_DELIVERED));
										// Making a request to url and getting response
										String api_url = ElvatecSettings.APICall.ELVATEC_PROCESS_ORDER + pin.getOrder_id() ;
										api_url += "/";
										
										String jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.PUT, postdatastr);

										json = new JSONObject(jsonStr);
										if (json.has("response"))
										{
											// The server's copy replaces the task's order, so the
											// UI step below shows the delivered status.
											pin = PinOrders.fromJson(json.getJSONObject("response"));
											
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
										e.getMessage();
									}
									
									return null;
								}

								@Override
								protected void onPostExecute(
										Void result) {
									// Writing the order back into pins makes a later rebind of
									// this position show the server's status.
									pins.set(position, pin);
									
									if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_COD))
									{
										item.cbol_order_payment_state.setVisibility(View.GONE);
									}
									else if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_PAYU))
									{
										if(pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_INITIATED))
										{
											// Payment is only initiated, so hide the payment state
											item.cbol_order_payment_state.setVisibility(View.GONE);
										}
										else
										{
											item.cbol_order_payment_state.setText(pin.getOrder_payment_state_readable());
										}
										
									}
									item.order_status.setText(pin.getOrder_status_readable());
									item.order_reason.setText(pin.getOrder_status_reason());
									Amplitude.startSession();
									HashMap<String, String> logparams = new HashMap<String, String>();
									logparams.put("pin_id", String.valueOf(pin.getPin_id()));
									logparams.put("order_id", String.valueOf(pin.getOrder_id()));
									// Logs ORDER_DELIVERED with the same pin and order id
									// parameters as the cancel event.
									ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.ORDER_DELIVERED, logparams);
									Amplitude.endSession();
								}
								
							}.execute();
						}
						
						
					});
					
				}
				
				
			}
			else if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_PAYU))
			{
				// Check other Order Status and tweek based on this
				if(pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_RECEIVED) && pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_SUCCEEDED))
				{
					// Only allow cancel
					viewHolder.cbol_delivered_button.setText(R.string.btn_cancel_order);
					viewHolder.cbol_delivered_button.setVisibility(View.GONE);
					// For PayU, cancel is offered only when the order has been received and the
					// payment succeeded; every other combination falls through to the pay-now or
					// deliver checks.
					viewHolder.btn_cancel_order.setVisibility(View.VISIBLE);
					final ViewHolderItem item = viewHolder;
					viewHolder.btn_cancel_order.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							pin = pins.get(position);
							new AlertDialog.Builder(context)
							.setMessage(R.string.dialog_cancel_message)
							.setCancelable(false)
							.setPositiveButton(R.string.dialog_cancel_confirm, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int id)
								{
									item.btn_cancel_order.setVisibility(View.GONE);
									new AsyncTask<String, Void , Void>()
									{
										// Takes the order at this position when the confirmed
										// cancel starts, independent of the shared pin field.
										PinOrders pin = pins.get(position);
										@Override
										protected Void doInBackground(
												String... passing) {
											try{
												
												ServiceHandler sh = new ServiceHandler();
												JSONObject json = null;

												List<NameValuePair> postdatastr = new ArrayList<NameValuePair>();
												postdatastr.add(new BasicNameValuePair("previous_state", pin.getOrder_status()));
												postdatastr.add(new BasicNameValuePair("state", ElvatecSettings.ORDER_STATUS_ORDER_CANCELLED));
												// Making a request to url and getting response
												String api_url = ElvatecSettings.APICall.ELVATEC_PROCESS_ORDER + pin.getOrder_id() ;
												api_url += "/";
												
												String jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.PUT, postdatastr);

												Log.d("Buy Response: ", "=> " + jsonStr);

												json = new JSONObject(jsonStr);
												if (json.has("response"))
												{
													// A response without a "response" key leaves the
													// task's order unchanged, so the row keeps its old
													// status text.
													pin = PinOrders.fromJson(json.getJSONObject("response"));
													
												}
											}
											catch(Exception e)
											{
												e.printStackTrace();
												e.getMessage();
											}
											
											return null;
										}

										@Override
										protected void onPostExecute(
												Void result) {
											// Stores the result before the views are updated, so
											// the list and the visible row agree.
											pins.set(position, pin);
											
											if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_COD))
											{
												item.cbol_order_payment_state.setVisibility(View.GONE);
											}
											else if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_PAYU))
											{
												if(pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_INITIATED))
												{
													// Payment is only initiated, so hide the payment state
													item.cbol_order_payment_state.setVisibility(View.GONE);
												}
												else
												{
													item.cbol_order_payment_state.setText(pin.getOrder_payment_state_readable());
												}
												
											}
											item.order_status.setText(pin.getOrder_status_readable());
											item.order_reason.setText(pin.getOrder_status_reason());
											Amplitude.startSession();
											HashMap<String, String> logparams = new HashMap<String, String>();
											logparams.put("pin_id", String.valueOf(pin.getPin_id()));
											logparams.put("order_id", String.valueOf(pin.getOrder_id()));
											// Logs the cancel event for a PayU order, with the
											// same parameters as the cash-on-delivery path.
											ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.ORDER_CANCELLED, logparams);
											Amplitude.endSession();
										}
										
									}.execute();
								}
							})
							.setNegativeButton(R.string.dialog_cancel_cancel, null).show();
							
						}
						
						 
					});
					
				}
				else if(pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_PENDING) && (pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_FAILED)  || pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_INITIATED)))
				{
					// Show Pay now
					viewHolder.cbol_delivered_button.setText(R.string.btn_pay_now);
					// Pay now appears for PayU orders that are still pending and whose payment
					// failed or was only initiated.
					viewHolder.cbol_delivered_button.setVisibility(View.VISIBLE);
					
					// No network call happens here, so this listener needs no final holder; it
					// reopens the order screen for the same order.
					viewHolder.cbol_delivered_button.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							pin = pins.get(position);
							// Reopen the order screen to retry the payment
							Amplitude.startSession();
							HashMap<String, String> logparams = new HashMap<String, String>();
							logparams.put("pin_id", String.valueOf(pin.getPin_id()));
							logparams.put("order_id", String.valueOf(pin.getOrder_id()));
							ElvatecEventsClass.LogEvent(context,ElvatecEventsClass.MYORDERS_PLACE_ORDER, logparams);
							Amplitude.endSession();
							
							// The extras hand the order's payment type, id, size id and size label
							// to PlaceOrderActivity, so it can retry payment for an existing
							// order.
							Intent placeorder = new Intent(context, PlaceOrderActivity.class);
							placeorder.putExtra("paymentType", pin.getOrder_payment_method());
							placeorder.putExtra("placedOrderId", pin.getOrder_id());
							placeorder.putExtra("selectedSizeId", pin.getOrder_size_id());
							placeorder.putExtra("selectedSizeLabel", pin.getOrder_size_label());
							// After the new screen starts, this one is finished, so Back does not
							// return to the stale order list; the Activity cast fails for any
							// other kind of context.
							context.startActivity(placeorder);
							((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
							((Activity) context).finish();
						}
						
						
					});
					
				}
				else if((pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_PLACED) || pin.getOrder_status().equals(ElvatecSettings.ORDER_STATUS_ORDER_SHIPPED)) && pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_SUCCEEDED))
				{
					// Mark As Delivered
					viewHolder.cbol_delivered_button.setText(R.string.btn_mark_deliver);
					// For PayU, mark delivered appears only when the order is placed or shipped
					// and the payment succeeded.
					viewHolder.cbol_delivered_button.setVisibility(View.VISIBLE);
					final ViewHolderItem  item = viewHolder;
					viewHolder.cbol_delivered_button.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							pin = pins.get(position);
							// Hides the button before the task runs, as in the cash-on-delivery
							// delivery path.
							item.cbol_delivered_button.setVisibility(View.GONE);
							new AsyncTask<String, Void , Void>()
							{
								// The order is read from pins at this position when the task is
								// created; this copy is what the request sends and what
								// onPostExecute stores.
								PinOrders pin = pins.get(position);
								@Override
								protected Void doInBackground(
										String... passing) {
									try{
										
										ServiceHandler sh = new ServiceHandler();
										JSONObject json = null;

										List<NameValuePair> postdatastr = new ArrayList<NameValuePair>();
										postdatastr.add(new BasicNameValuePair("previous_state", pin.getOrder_status()));
										postdatastr.add(new BasicNameValuePair("state", ElvatecSettings.ORDER_STATUS_ORDER_DELIVERED));
										// Making a request to url and getting response
										String api_url = ElvatecSettings.APICall.ELVATEC_PROCESS_ORDER + pin.getOrder_id() ;
										api_url += "/";
										
										String jsonStr = sh.makeServiceCall(context, api_url, ServiceHandler.PUT, postdatastr);

										json = new JSONObject(jsonStr);
										if (json.has("response"))
										{
											// The server's order replaces the task's copy, so
											// onPostExecute stores and shows it.
											pin = PinOrders.fromJson(json.getJSONObject("response"));
											
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
										e.getMessage();
									}
									
									return null;
								}

								@Override
								protected void onPostExecute(
										Void result) {
									// Puts the possibly updated order back into pins before the
									// payment state and status are redrawn.
									pins.set(position, pin);
									if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_COD))
									{
										item.cbol_order_payment_state.setVisibility(View.GONE);
									}
									else if(pin.getOrder_payment_method().equals(ElvatecSettings.PAYMENT_PAYU))
									{
										if(pin.getOrder_payment_state().equals(ElvatecSettings.PAYMENT_STATUS_INITIATED))
										{
											// Payment is only initiated, so hide the payment state
											item.cbol_order_payment_state.setVisibility(View.GONE);
										}
										else
										{
											item.cbol_order_payment_state.setText(pin.getOrder_payment_state_readable());
										}
										
									}
									item.order_status.setText(pin.getOrder_status_readable());
									item.order_reason.setText(pin.getOrder_status_reason());
									Amplitude.startSession();
									HashMap<String, String> logparams = new HashMap<String, String>();
									logparams.put("pin_id", String.valueOf(pin.getPin_id()));
									logparams.put("order_id", String.valueOf(pin.getOrder_id()));
									// Logs ORDER_DELIVERED for a PayU order.
									ElvatecEventsClass.LogEvent(context, ElvatecEventsClass.ORDER_DELIVERED, logparams);
									Amplitude.endSession();
								}
								
							}.execute();
						}
						
						
					});
					
				}
				
				
			}
			

			// These texts are set on every bind regardless of the action branch, so a recycled row
			// never keeps another order's details.
			viewHolder.pin_name.setText(pin.getPin_name());
			viewHolder.pin_merchant.setText(pin.getMerchant_name());
			viewHolder.order_number.setText("Order #" + pin.getOrder_number());
			viewHolder.order_status.setText(pin.getOrder_status_readable());
			
			// The order timestamp is formatted by the project's FormValidators helper using the
			// day-month-year pattern dd-MMM-yyyy.
			viewHolder.order_date.setText(FormValidators.getDate(pin.getOrder_timestamp(),"dd-MMM-yyyy"));
			viewHolder.order_eta.setText(pin.getOrder_eta());
			viewHolder.order_merchant_id.setText(pin.getOrder_merchant_id());
			viewHolder.order_reason.setText(pin.getOrder_status_reason());
			viewHolder.cbol_order_sizelabel.setText(pin.getOrder_size_label());
			viewHolder.cbol_order_payment_method.setText(pin.getOrder_payment_method());
			
			// The image loads asynchronously into the row's ImageView with the shared display
			// options from ElvatecSettings.
			imageLoader.displayImage(pin.getPin_image(), viewHolder.pin_image, ElvatecSettings.Options.options);
			
			// Tapping the image opens the product detail pager for this order's pin id.
			viewHolder.pin_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pin = pins.get(position);
					Intent detailpage = new Intent(context,  ImageDetailedViewPagerActivity.class);
		        	detailpage.putExtra("product_id", pin.getPin_id());
		 			// The "ONE" value under Pin_number selects the single-item mode of the detail
		 			// pager.
		 			detailpage.putExtra("Pin_number", "ONE"); //For Single View viewpagers
					context.startActivity(detailpage);
					((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
			
			// Check if the Points are redeemed 
			if(pin.getRequired_points()>0)
			{
				// A redeemed order shows its points and a zero price. For example, 500 required
				// points fills the points text with "500" and the price with the rupee sign and
				// 0.00.
				viewHolder.viewPoints.setVisibility(View.VISIBLE);
				viewHolder.cbol_points_text.setText(String.valueOf(pin.getRequired_points()));
				viewHolder.order_prize.setText("\u20b9 0.00");
			}
			else
			{
				// Without points, the price is the rupee sign, a space and the string form of
				// getOrder_price, and the points container is hidden.
				viewHolder.order_prize.setText("\u20b9 " + pin.getOrder_price());
				viewHolder.viewPoints.setVisibility(View.GONE);
			}
			
		}
		
		// The same view is returned whether it was inflated or recycled; in both cases the holder
		// in its tag stays attached.
		return convertView;
	}
}
