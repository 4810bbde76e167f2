/*
 * Binds a list of PinNotif notifications to rows. Each row's views are cached in a ViewHolderItem.
 * getView branches on the notification's action string to set the time, the message, the actor and
 * target images, and the visibility of those images. It also attaches click handlers that open the
 * product detail screen, the orders screen or the user popup. The pin field is shared scratch
 * state: each bind overwrites it, and click handlers reread pins by position, so a tap acts on its
 * own row.
 */
package com.elvatec.android.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.buy.MyOdersActivity;
import com.elvatec.android.parsingobjects.PinNotif;
import com.elvatec.android.util.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import elvatec.jsonparsing.R;
import elvatec.people.PeopleFunctionality;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;

public class MynotificsAdapter extends ArrayAdapter<PinNotif> {
	/**
	 * This is the same list reference handed to ArrayAdapter, so changing it and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	ArrayList<PinNotif> pins;
	
	 /**
	  * This is Universal Image Loader's process-wide singleton, and it must already be initialised
	  * before displayImage is called.
	  */
	 protected ImageLoader imageLoader;
	 /**
	  * Holds no row's state for long. It points at whichever item was bound or clicked last, so
	  * handlers must not rely on it.
	  */
	 PinNotif pin=new PinNotif();
	 Context context;
	 LayoutInflater inflater;
	
	public MynotificsAdapter(Context context, ArrayList<PinNotif> _pin) {
        // The resource id is 0 because getView is overridden and inflates its own row layout, so
        // ArrayAdapter never uses it.
        super(context, 0, _pin);
        pins = _pin;
        
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        
       
    }


	@Override
	public void notifyDataSetChanged() {
		
		// This only delegates to ArrayAdapter, which redraws rows from pins.
		super.notifyDataSetChanged();
	}
	 @Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
	        final ViewHolderItem viewHolder; //view lookup cache stored in tag
	        // The item is fetched before branching so that every branch below reads the current
	        // row's notification.
	        pin =pins.get(position);
	        // Only a new row inflates the layout and looks up its views. A recycled row gets its
	        // cached holder back from the tag.
	        if (convertView == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.c_notifics_mainlayout, parent, false);
			 viewHolder= new ViewHolderItem();
			 viewHolder.actorurl = (RoundedImageView) convertView.findViewById(R.id.actor_notify_img);
	            viewHolder.actor = (TextView) convertView.findViewById(R.id.actor);
	            viewHolder.timeT = (TextView) convertView.findViewById(R.id.time);
	            viewHolder.targeturl = (ImageView)convertView.findViewById(R.id.target_img);
	            convertView.setTag(viewHolder);
	        }
	        else
	        {
	        	viewHolder = (ViewHolderItem) convertView.getTag();
	        }
	        // Both images are made visible again first because earlier binds of a recycled row may
	        // have left them GONE (sign_up, badge_earned) or INVISIBLE. Each branch then hides
	        // what it doesn't use.
	        viewHolder.actorurl.setVisibility(View.VISIBLE);
	        viewHolder.targeturl.setVisibility(View.VISIBLE);
            // The message is set for every row, so an action matching no branch below still shows
            // its text, with both images visible.
            viewHolder.actor.setText(pin.getNotifmsg());
            // Actions match only by exact, case-sensitive string equality, and the first matching
            // branch wins.
            if(pin.getAction().equals("save"))
            {
            	String time=pin.getTimeStamp();
           	 	viewHolder.timeT.setText(time);
           
           
           	 imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
           	  imageLoader.displayImage((pin.getProductimg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.VISIBLE);
           	// Only the save branch sets this listener. On recycled rows it stays attached, but
           	// every other branch hides the target image, and hidden views get no taps.
           	viewHolder.targeturl.setOnClickListener(new View.OnClickListener() {
    			
   				@Override
   				public void onClick(View v) {
   		        	v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
   				
   					// The item is reread at tap time because the pin field has probably been
   					// overwritten by later binds.
   					pin= pins.get(position);
   					Intent detailpage=new Intent(context, ImageDetailedViewPagerActivity.class);
   					detailpage.putExtra("product_id", pin.getProductId());
   							context.startActivity(detailpage);
   		            
   		           
   				}
   			});
           	  
 		
           	  viewHolder.actor.setText(pin.getNotifmsg());
            }
           else if(pin.getAction().equals("follow"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
           	  // INVISIBLE keeps the target image's space, so the row keeps the same layout as a
           	  // save row.
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
             viewHolder.actor.setText(pin.getNotifmsg());
           }
           else if(pin.getAction().equals("order_status_update"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
           	  // The target still receives the actor image, but it is hidden right after, so it
           	  // never shows.
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
             viewHolder.actor.setText(pin.getNotifmsg());
           }

           else if(pin.getAction().equals("product_rejected"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
         	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           } 
          
           else if(pin.getAction().equals("fb_friend_joined_elvatec"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
         	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           } 
           else if(pin.getAction().equals("product_released"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
         	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           } 
           else if(pin.getAction().equals("sign_up"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
          	  viewHolder.actor.setText(pin.getNotifmsg());
          	// GONE removes both images from layout, so a sign_up row shows only text and time.
          	viewHolder.actorurl.setVisibility(View.GONE);
          	  viewHolder.targeturl.setVisibility(View.GONE); 
           }
           else if(pin.getAction().equals("badge_earned"))   
           {
           	// Only this branch turns a null timestamp into an empty string before setting the
           	// text.
           	String time=(pin.getTimeStamp()!=null)?pin.getTimeStamp():"";
         	viewHolder.timeT.setText(time);
          	viewHolder.actor.setText(pin.getNotifmsg());
          	// For badges, the actor image field is a key into BADGE_ICONS rather than a URL; a
          	// missing or unknown badge shows no icon.
          	Integer badge = ElvatecSettings.BADGE_ICONS.get(pin.getActorImg());
          	// setImageDrawable replaces whatever image a recycled row held, so a badge row never
          	// shows an earlier row's picture.
          	viewHolder.actorurl.setImageDrawable(badge == null ? null : context.getResources().getDrawable(badge)); 
        	  // GONE collapses the target image's space, unlike the INVISIBLE used by most other
        	  // actions.
        	  viewHolder.targeturl.setVisibility(View.GONE); 
           }
           else if(pin.getAction().equals("buy_1000"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
         	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           } 
           else if(pin.getAction().equals("first_buy"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
         	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           } 
           else if(pin.getAction().equals("first_follow"))   
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           } 
           
           else if(pin.getAction().equals("submit_save"))
           {
           	String time=pin.getTimeStamp();
         	viewHolder.timeT.setText(time);
            
           	  imageLoader.displayImage((pin.getActorImg()), viewHolder.actorurl, ElvatecSettings.Options.options);
         	  imageLoader.displayImage((pin.getActorImg()), viewHolder.targeturl, ElvatecSettings.Options.options);
           	  viewHolder.targeturl.setVisibility(View.INVISIBLE); 
           	  viewHolder.actor.setText(pin.getNotifmsg());
           }
           // Actor tap: follow, save, fb_friend_joined_elvatec, first_follow and badge_earned open
           // the user popup. order_status_update opens the orders screen. product_rejected does
           // nothing, and every other action opens the product detail.
           viewHolder.actorurl.setOnClickListener(new View.OnClickListener() {
   			
   				@Override
   				public void onClick(View v) {
   		        	v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
   					
   					// As in the target handler, the item is reread by position so that the tap
   					// routes by this row's action.
   					pin= pins.get(position);
   					if(pin.getAction().equals("follow")||((pin.getAction().equals("save")))||pin.getAction().equals("fb_friend_joined_elvatec")||pin.getAction().equals("first_follow")||pin.getAction().equals("badge_earned"))
   						PeopleFunctionality.getPopup(context,pin.getUserobj());
   					else if(pin.getAction().equals("order_status_update"))
   			    	  {
   						// Casting context to Activity means the adapter must be built with an
   						// Activity context for this transition to work.
   						context.startActivity(new Intent(context,MyOdersActivity.class));
   						((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
   			    	  }
   					else if(!pin.getAction().equals("product_rejected"))
   					{
   					Intent detailpage=new Intent(context, ImageDetailedViewPagerActivity.class);
   					detailpage.putExtra("product_id", pin.getProductId());
   					// Only this path adds the Pin_number extra; the target-image tap in the save
   					// branch sends product_id alone.
   					detailpage.putExtra("Pin_number", "ONE");
   							context.startActivity(detailpage);
   							 ((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
   					}
   		             
   		           
   				}
   			});
		return convertView;
	}
	
	/**
	 * Caches the four row views in the row's tag, so rebinding a recycled row needs no
	 * findViewById. Being static, it holds no reference to the adapter.
	 */
	static class ViewHolderItem {
		 RoundedImageView actorurl;
        TextView actor;
        TextView timeT;
        ImageView targeturl;
       
    }


	 }
