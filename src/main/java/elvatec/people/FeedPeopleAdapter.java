/*
 * Binds users to people rows showing name, avatar and optional statistics, with no follow toggle
 * or alternating colors. Rows are recycled through a ViewHolderItem kept in the tag and rebound
 * from the list on each call. Tapping the name opens MyProfileActivity for that user, and tapping
 * the avatar passes the user to PeopleFunctionality.getfeedfollow.
 */
package elvatec.people;

import android.content.Context;
import android.content.Intent;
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
import elvatec.myprofile.MyProfileActivity;

import java.util.ArrayList;

public class FeedPeopleAdapter extends ArrayAdapter<User> {

	ArrayList<User> users;

	Context context;

	User user = new User();
	
	LayoutInflater inflater;

	public FeedPeopleAdapter(Context context, ArrayList<User> _user) {
		// Resource id 0 is never inflated by ArrayAdapter because getView is overridden; the list
		// reference is also kept for direct lookups by position.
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
		
		UserDatabaseHandler userdb = new UserDatabaseHandler(context); //database
		
		final ViewHolderItem viewHolder;
		// A new row inflates the layout and caches its child views in the tag. A recycled row
		// reuses them, so the stats block visibility is reset on each bind.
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

		// The shared user field is overwritten for each row, so the click handlers below fetch
		// their user again by position.
		user = users.get(position);
		
		// getStats must be non-null; only "true" shows the counters.
		if(user.getStats().equals("true")){
        	viewHolder.savestat.setText(user.getSavestats());
        	viewHolder.submitstat.setText(user.getSubmitstats());
        	viewHolder.followerstat.setText(user.getFollowerstats());
        	viewHolder.followingstat.setText(user.getFollowingstats());
        	viewHolder.stats.setVisibility(LinearLayout.VISIBLE);
        }else{
        	viewHolder.stats.setVisibility(LinearLayout.GONE);
        }
        
		// An empty first name falls back to "@" plus the user name.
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
				// Passes the user's subid under the extra key "sub_id" and starts the profile
				// screen from this adapter's context.
				Intent myprofile=new Intent(context,MyProfileActivity.class);
				myprofile.putExtra("sub_id",user.getSubid());
				context.startActivity(myprofile);
				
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
						// Unlike the name, the avatar hands the user to
						// PeopleFunctionality.getfeedfollow rather than opening the profile.
						PeopleFunctionality.getfeedfollow(context, user);
						
					}
				});

		return convertView;
		
		}
	
		/**
		 * Caches one row's child views; follow is looked up but left as the layout defines it.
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
