/*
 * Binds a list of User objects to people rows that show a name, avatar, optional statistics and a
 * follow or invite button. getView reuses row views through a ViewHolderItem kept in the row's
 * tag, then resets every widget from the user at that position. Click handlers capture the
 * position and re-read the user from the list at click time. They then toggle the follow state,
 * mark an invite as sent or pass the user to PeopleFunctionality.getPopup. The shared user field
 * is overwritten on each bind and each click, so it only holds whichever user was touched last.
 */
package elvatec.people;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.SendEmailFunctionality;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.util.RoundedImageView;

import elvatec.jsonparsing.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomPeopleAdapter extends BaseAdapter {

        public static final int FB_ELVATEC = 0;

        /**
         * Row type ids compared in getView; only TYPE_ITEM1 has a branch.
         */
        private static final int TYPE_ITEM1 = 0;
        private static final int TYPE_ITEM2 = 1;
        private static final int TYPE_ITEM3 = 2;

        ArrayList<User> users;

        Context context;

        int type;

        ArrayList<User> fbinvite;
        ArrayList<User> gmailinvite;
        ArrayList<User> cooliyousers;

        ArrayList<User> userfb;
        ArrayList<User> cooliyofbfrends;
        /**
         * Scratch reference shared by every row and listener. It is reassigned before each read in
         * getView and in every click handler, so nothing depends on it keeping a value between
         * calls.
         */
        User user = new User();

        private String nameString;
        private String emailString;

        LayoutInflater inflater;

        /**
         * Keeps the caller's list itself, so changes made to it appear after notifyDataSetChanged.
         */
        public CustomPeopleAdapter(Context context,ArrayList<User> cooliyousers) {
                super();
                this.context = context;
                this.users=cooliyousers;

        }

        @Override
        public int getCount() {
                return users.size();
        }

        @Override
        public Object getItem(int arg0) {
                return null;
        }

        @Override
        public long getItemId(int arg0) {
                return 0;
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
                // getItemViewType is not overridden, so BaseAdapter returns 0 for every position
                // and each row takes the TYPE_ITEM1 branch.
                int rowType = getItemViewType(position);

                switch (rowType) {

                case TYPE_ITEM1:
                        final ViewHolderItem viewHolder;

                        // Inflates and caches child views only for a new row. A recycled row
                        // brings its holder in its tag, which is why every widget state below is
                        // set on both sides of each condition.
                        if (convertView == null) {
                                inflater = (LayoutInflater) context
                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                viewHolder = new ViewHolderItem();

                                convertView = inflater
                                                .inflate(R.layout.people_layout_new_ver, parent, false);

                                viewHolder.usernameL = (TextView) convertView
                                                .findViewById(R.id.usernameL);

                                viewHolder.savestat = (TextView) convertView
                                                .findViewById(R.id.savesstat);

                                viewHolder.submitstat = (TextView) convertView
                                                .findViewById(R.id.submitstat);

                                viewHolder.followerstat = (TextView) convertView
                                                .findViewById(R.id.followerstat);

                                viewHolder.followingstat = (TextView) convertView
                                                .findViewById(R.id.followingstat);

                                viewHolder.follow = (ImageView) convertView
                                                .findViewById(R.id.followL);

                                viewHolder.imgurl = (RoundedImageView) convertView
                                                .findViewById(R.id.userimagedpL);

                                viewHolder.stats = (LinearLayout)convertView
                                				.findViewById(R.id.stats);

                                convertView.setTag(viewHolder);
                                
                        } else {
                                viewHolder = (ViewHolderItem) convertView.getTag();
                        }
                        // Alternates the two row colors by parity: position 4 uses
                        // LISTVIEW_COLORS[0] and position 5 uses LISTVIEW_COLORS[1].
                        convertView.setBackgroundColor(ElvatecSettings.LISTVIEW_COLORS[position%2]);
                        user = users.get(position);
                        // getStats must be non-null; only the exact string "true" shows the four
                        // counters, and anything else hides the block.
                        if(user.getStats().equals("true")){
                        	viewHolder.savestat.setText(user.getSavestats());
                        	viewHolder.submitstat.setText(user.getSubmitstats());
                        	viewHolder.followerstat.setText(user.getFollowerstats());
                        	viewHolder.followingstat.setText(user.getFollowingstats());
                        	viewHolder.stats.setVisibility(LinearLayout.VISIBLE);
                        }else{
                        	viewHolder.stats.setVisibility(LinearLayout.GONE);
                        }
                        
                		// With an empty first name the row shows "@" plus the user name, e.g.
                		// "@abc"; otherwise it shows first and last name joined by a space.
                		if(user.getFname().equals("")){
                			viewHolder.usernameL.setText("@"+user.getUName());
                		}else{
                			viewHolder.usernameL.setText(user.getFname()+" "+ user.getLname());	
                		}
                			
                		viewHolder.usernameL.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// Re-reads the user at click time because the shared field may now
								// hold another row's user.
								user = users.get(position);
								PeopleFunctionality.getPopup(context, user);
								
							}
						});
                		
                			
        				ElvatecSettings.imageLoader.displayImage(user.getUserImg(),
        						viewHolder.imgurl, ElvatecSettings.Options.options);
        								
        				viewHolder.imgurl.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								user = users.get(position);
								// Avatar taps open the popup only for users whose following value
								// does not contain "invite".
								if(!user.getUserFollowing().contains("invite"))
									PeopleFunctionality.getPopup(context, user);
								
							}
						});
        				
        				
                        // Following is checked for "true" first, then for the substring "invite",
                        // so the value must be non-null before contains. Followed users get no
                        // visible button, invite rows disable the name and show the invite icon,
                        // and all others show the not-following icon.
                        if("true".equals(user.getUserFollowing())){
    						viewHolder.follow.setBackgroundResource(R.drawable.c_action_following);
    						viewHolder.follow.setEnabled(true);
    						viewHolder.usernameL.setEnabled(true);
    						viewHolder.follow.setVisibility(View.GONE);
    					}else if(user.getUserFollowing().contains("invite")){
    						viewHolder.usernameL.setEnabled(false);
							viewHolder.follow.setVisibility(View.VISIBLE);
							
							
    						// The invite icon is the same in both cases; only the enabled state
    						// records whether an invite was already sent.
    						if(user.getInvited().equals("false")){
    							viewHolder.follow.setBackgroundResource(R.drawable.invite_friends);
    							viewHolder.follow.setEnabled(true);
    						}else{
    							viewHolder.follow.setBackgroundResource(R.drawable.invite_friends);
    							viewHolder.follow.setEnabled(false);
    						}
    						
    					}else{
    						viewHolder.follow.setBackgroundResource(R.drawable.c_action_notfollowing);
    						viewHolder.follow.setEnabled(true);
    						viewHolder.usernameL.setEnabled(true);
    						viewHolder.follow.setVisibility(View.VISIBLE);
    					}
    					
    					// Captures this row's holder so the click handler changes the button of
    					// the row that was clicked.
    					final ViewHolderItem item = viewHolder;
    					viewHolder.follow.setOnClickListener(new OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
    							
    							v.startAnimation(AnimationUtils.loadAnimation(
    									context, R.anim.image_click));
    							user = users.get(position);
    							// Only the exact value "ginvite" sends an invite: the button is
    							// disabled, the user is marked invited, and a map with keys name
    							// and email is passed to a new SendEmailFunctionality. A value
    							// that merely contains "invite" falls to the last branch and is
    							// set to following.
    							if(user.getUserFollowing().equals("ginvite")){
    								item.follow.setEnabled(false);
    								user.setInvited("true");
    								HashMap<String, String> sendemail=new HashMap<String, String>();
    								sendemail.put("name", user.getFname());
    								sendemail.put("email",String.valueOf(user.getGoogle_EmailId()));
    								new SendEmailFunctionality(context,sendemail);
    							} else if("true".equals(user.getUserFollowing())){
    								item.follow.setBackgroundResource(R.drawable.c_action_notfollowing);
    								item.follow.setEnabled(true);
    								// Flips the in-memory flag before the popup, so the next bind
    								// of this row draws the new state.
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
        		
                        break;
                }
                return convertView;

        }

        /**
         * Holds the looked-up child views of one row so rebinding skips findViewById; only the
         * fields filled in getView are set.
         */
        static class ViewHolderItem {

                TextView usernameL, savestat, submitstat, followingstat, followerstat;

                RoundedImageView imgurl;
                ImageView people_dp_bg;
                LinearLayout stats;

                ImageView follow;
                ProgressBar progressBar_img;
                EditText emailname;
                EditText emailid;
                Button sendemail;
        }

}
