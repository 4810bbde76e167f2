/*
 * Binds users to people rows with name, avatar, optional statistics and a follow toggle, coloring
 * rows alternately. Each bind reads the logged-in user through UserDatabaseHandler to tell the
 * viewer's own row apart. Name, avatar and follow taps re-read the user by position at click time.
 * A follow tap flips the user's following flag between "true" and "false", swaps the icon and
 * passes the user to PeopleFunctionality.getPopup.
 */
package elvatec.people;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.ArrayList;

public class PeopleAdapter extends  ArrayAdapter<User>{

	ArrayList<User> users;

	Context context;

	User user = new User();
	
	LayoutInflater inflater;

	public PeopleAdapter(Context context, ArrayList<User> _user) {

		// Resource id 0 is never inflated by ArrayAdapter since getView is overridden; the same
		// list is kept in users for direct access.
		super(context,0, _user);
		this.context = context;
		this.users = _user;
		
	}
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		int rowType = getItemViewType(position);
		
		// A new handler is built on every bind; its Get_User result supplies the id compared with
		// each row's subid below.
		UserDatabaseHandler userdb = new UserDatabaseHandler(context); //database
		
		final ViewHolderItem viewHolder;
		// Child views are cached in the row's tag on first inflation and reused for recycled rows,
		// so every state below is reset on each bind.
		if (convertView == null) {
						
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewHolder = new ViewHolderItem();

			convertView = inflater.inflate(R.layout.people_layout_new_ver,
					parent, false);
			
			viewHolder.usernameL = (TextView) convertView
					.findViewById(R.id.usernameL);
			
			viewHolder.follow = (ImageView) convertView
					.findViewById(R.id.followL);
			
			viewHolder.userimagedpL = (RoundedImageView) convertView
					.findViewById(R.id.userimagedpL);
			
			viewHolder.savestat = (TextView) convertView
					.findViewById(R.id.savesstat);
			
			viewHolder.submitstat = (TextView) convertView
					.findViewById(R.id.submitstat);
			
			viewHolder.followerstat = (TextView) convertView
					.findViewById(R.id.followerstat);
			
			viewHolder.followingstat = (TextView) convertView
					.findViewById(R.id.followingstat);
			
			viewHolder.stats = (LinearLayout)convertView
					.findViewById(R.id.stats);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Overwrites the shared user field; the handlers below fetch their own user again by
		// position.
		user = users.get(position);
		
		// getStats must be non-null, and only the exact string "true" shows the counters.
		if(user.getStats().equals("true")){
        	viewHolder.savestat.setText(user.getSavestats());
        	viewHolder.submitstat.setText(user.getSubmitstats());
        	viewHolder.followerstat.setText(user.getFollowerstats());
        	viewHolder.followingstat.setText(user.getFollowingstats());
        	viewHolder.stats.setVisibility(LinearLayout.VISIBLE);
        }else{
        	viewHolder.stats.setVisibility(LinearLayout.GONE);
        }
        
		// An empty first name shows "@" plus the user name; otherwise first and last name are
		// shown.
		if(user.getFname().equals("")){
			viewHolder.usernameL.setText("@"+user.getUName());
		}else{
			viewHolder.usernameL.setText(user.getFname()+" "+ user.getLname());	
		}
			
		viewHolder.usernameL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				v.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.image_click));
				
				user = users.get(position);
				PeopleFunctionality.getPopup(context, user);
				
			}
		});
		
			
		ElvatecSettings.imageLoader.displayImage(user.getUserImg(),
				viewHolder.userimagedpL, ElvatecSettings.Options.options);
						
				viewHolder.userimagedpL.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						v.startAnimation(AnimationUtils.loadAnimation(
								context, R.anim.image_click));
						user = users.get(position);
						PeopleFunctionality.getPopup(context, user);
						
					}
				});
		
		
		// the logged-in user's own row gets no follow button
		if(user.getSubid().equals(String.valueOf(userdb.Get_User().getID())))
		{
			// Sets the edit icon and disables the button even though it is hidden.
			viewHolder.follow.setBackgroundResource(R.drawable.ic_action_edit);
			viewHolder.follow.setEnabled(false);
			viewHolder.follow.setVisibility(View.GONE);
		}
		
		else{
			// The button is hidden in this branch too; its icon and enabled state are still kept
			// in step with the following flag.
			viewHolder.follow.setVisibility(View.GONE);
		if("true".equals(user.getUserFollowing())){
			viewHolder.follow.setBackgroundResource(R.drawable.c_action_following);
			viewHolder.follow.setEnabled(true);
		}else{
			viewHolder.follow.setBackgroundResource(R.drawable.c_action_notfollowing);
			viewHolder.follow.setEnabled(true);
		}
		}
		
		
		
		// Final copy of the holder so the handler updates the clicked row's button.
		final ViewHolderItem item = viewHolder;
		viewHolder.follow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				v.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.image_click));
				user = users.get(position);
				// Null or any value other than "true" counts as not following, so a tap sets
				// following to "true", while a "true" value is set to "false". The popup is called
				// in both cases after the flag changes.
				if("true".equals(user.getUserFollowing())){
					item.follow.setBackgroundResource(R.drawable.c_action_notfollowing);
					item.follow.setEnabled(true);
					user.setFollowing("false");
					PeopleFunctionality.getPopup(context, user);
				}else{
					item.follow.setBackgroundResource(R.drawable.c_action_following);
					item.follow.setEnabled(true);
					user.setFollowing("true");
					PeopleFunctionality.getPopup(context, user);
				}
			}
		});
		
				
		// Applied last, after binding; position parity picks the color, e.g. position 3 uses
		// LISTVIEW_COLORS[1].
		convertView.setBackgroundColor(ElvatecSettings.LISTVIEW_COLORS[position%2]);

		return convertView;
		
		}
	
		/**
		 * Holds one row's looked-up child views so rebinding skips findViewById.
		 */
		static class ViewHolderItem {

		TextView usernameL,savestat,submitstat,followingstat,followerstat;

		RoundedImageView userimagedpL;
		ImageView people_dp_bg;
		LinearLayout stats;

		ImageView follow;
		ProgressBar progressBar_img;
		EditText emailname;
		EditText emailid;
		Button sendemail;
	}

}
