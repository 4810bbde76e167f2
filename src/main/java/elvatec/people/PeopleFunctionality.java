/*
 * Builds a centered pop-up dialog for one person, showing their picture and full name, a
 * Follow/Unfollow toggle and a link to their profile. Both public methods inflate the same layout
 * and wire the same buttons, and they differ only in what a follow click does. The context passed
 * in must be an Activity, because its layout inflater is obtained by a cast. The two static action
 * fields are shared by every dialog: each click handler writes both and reads them back at once on
 * the UI thread, so they carry values only within a single click.
 */
package elvatec.people;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.FollowFunctionality;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.myprofile.MyProfileActivity;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public final class PeopleFunctionality {


    /**
     * Label to show on the toggle after the latest click, either SET_FOLLOW or SET_UNFOLLOW; being
     * static, it is overwritten by whichever dialog was clicked last.
     */
    private static String action_set_string;
    private static String SET_FOLLOW = "Follow";
    private static String SET_UNFOLLOW = "Unfollow";

    /**
     * Action verbs passed to FollowFunctionality; the SET_ strings above are the matching button
     * labels.
     */
    private static String ACTION_FOLLOW = "follow";
    private static String ACTION_UNFOLLOW = "unfollow";
    /**
     * Action chosen by the latest click, either ACTION_FOLLOW or ACTION_UNFOLLOW.
     */
    private static String action_string;


    /**
     * pop up for people page
     */
    public static void getfeedfollow(final Context context,final User userobject) {
        // Shows the dialog, and on a follow click both constructs FollowFunctionality and posts
        // the person's sub id to the follow endpoint in the background. Any exception while
        // building the dialog, such as a context that is not an Activity, is printed and not
        // rethrown, so a failure before show() leaves no dialog on screen.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final View layout = inflater.inflate(R.layout.people_onclick_popup, null);
            builder.setView(layout);
            final AlertDialog alert = builder.create();
            alert.getWindow().setGravity(Gravity.CENTER);
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alert.show();
            // Sizes are converted from dp to pixels: a density of 2.0 gives 600 px per side and
            // 1.5 gives 450 px, and the int cast truncates any fraction.
            float density = context.getResources().getDisplayMetrics().density;
            int width = (int) (300 * density); // 300 is width in dp
            int height = (int) (300 * density); // 300 is height in dp
            alert.getWindow().setLayout(width, height);
            ImageView user = (ImageView) layout.findViewById(R.id.user);
            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            // Fills the avatar through the app-wide image loader with the shared display options.
            ElvatecSettings.imageLoader.displayImage(userobject.getUserImg(), user, ElvatecSettings.Options.options);
            final TextView follow = (TextView) layout.findViewById(R.id.follow);
            // The toggle is hidden when the person shown is the stored user, found by comparing
            // the sub id with that user's ID turned to a string. Any failure here, such as a null
            // sub id or an error while reading the stored user, also hides it.
            try {
                UserDatabaseHandler userdb = new UserDatabaseHandler(context);
                if (userobject.getSubid().equals(String.valueOf(userdb.Get_User().getID()))) {
                    follow.setVisibility(View.GONE);
                } else {
                    follow.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                follow.setVisibility(View.GONE);
            }

            // Only the exact string "true" counts as following, so null or any other value gives
            // the Follow label; calling equals on the literal avoids a null dereference.
            if ("true".equals(userobject.getUserFollowing())) {
                follow.setText(SET_UNFOLLOW);
            } else {
                follow.setText(SET_FOLLOW);
            }


            follow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the user object's own following flag so that the next click toggles
                    // back, and picks the action and the new label. For example, a user marked
                    // "true" becomes "false", the action is unfollow, and the button then reads
                    // Follow.
                    if ("true".equals(userobject.getUserFollowing())) {
                        userobject.setFollowing("false");
                        action_string =ACTION_UNFOLLOW ;
                        action_set_string =SET_FOLLOW ;
                    } else {
                        userobject.setFollowing("true");
                        action_string =ACTION_FOLLOW;
                        action_set_string =SET_UNFOLLOW ;
                    }
                    follow.setText(action_set_string);
                    // Hands the chosen action and the person's sub id to FollowFunctionality; the
                    // background post below runs in addition to it.
                    new FollowFunctionality(context, action_string, userobject.getSubid());
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                // Sends only follows_id, set to the person's sub id, through the
                                // shared post-data builder as a POST. The response is discarded
                                // and any exception is printed, so a failed request leaves the
                                // label and the flag already flipped.
                                ServiceHandler sh = new ServiceHandler();
                                HashMap<String, String> postdata = new HashMap<String, String>();
                                postdata.put("follows_id", userobject.getSubid());
                                List<NameValuePair> postdatastr = Postdata.getPostData(context, postdata);
                                // Making a request to url and getting response
                                String elvatec_url = ElvatecSettings.APICall.ELVATEC_FOLLOW_USER;

                                sh.makeServiceCall(context, elvatec_url, ServiceHandler.POST, postdatastr);

                            } catch (Exception e) {
                                e.printStackTrace();
                                e.getMessage();
                            }

                            return null;
                        }

                    }.execute(null, null, null);
                }
            });

            TextView profile = (TextView) layout.findViewById(R.id.profile);
            profile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myprofile = new Intent(context, MyProfileActivity.class);
                    myprofile.putExtra("sub_id",userobject.getSubid() );
                    context.startActivity(myprofile);
                }
            });
            TextView username = (TextView) layout.findViewById(R.id.username);
            // Joins first and last name with one space; string concatenation prints a null part as
            // the word null.
            username.setText(userobject.getFname()+" "+userobject.getLname());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pop up for people page
     */
    public static void getPopup(final Context context,final User userobject) {
        // Same dialog as getfeedfollow, but a follow click only flips the flag and label and
        // constructs FollowFunctionality, with no extra background post.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final View layout = inflater.inflate(R.layout.people_onclick_popup, null);
            builder.setView(layout);
            final AlertDialog alert = builder.create();
            alert.getWindow().setGravity(Gravity.CENTER);
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alert.show();
            float density = context.getResources().getDisplayMetrics().density;
            int width = (int) (300 * density); // 300 is width in dp
            int height = (int) (300 * density); // 300 is height in dp
            alert.getWindow().setLayout(width, height);
            ImageView user = (ImageView) layout.findViewById(R.id.user);
            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            ElvatecSettings.imageLoader.displayImage(userobject.getUserImg(), user, ElvatecSettings.Options.options);
            final TextView follow = (TextView) layout.findViewById(R.id.follow);
            try {
                UserDatabaseHandler userdb = new UserDatabaseHandler(context);
                if (userobject.getSubid().equals(String.valueOf(userdb.Get_User().getID()))) {
                    follow.setVisibility(View.GONE);
                } else {
                    follow.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                follow.setVisibility(View.GONE);
            }

            if ("true".equals(userobject.getUserFollowing())) {
                follow.setText(SET_UNFOLLOW);
            } else {
                follow.setText(SET_FOLLOW);
            }


            follow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("true".equals(userobject.getUserFollowing())) {
                        userobject.setFollowing("false");
                        action_string =ACTION_UNFOLLOW ;
                        action_set_string =SET_FOLLOW ;
                    } else {
                        userobject.setFollowing("true");
                        action_string =ACTION_FOLLOW;
                        action_set_string =SET_UNFOLLOW ;
                    }
                    follow.setText(action_set_string);
                    // The only follow step in this variant; the user object is already updated
                    // before it is called.
                    new FollowFunctionality(context, action_string, userobject.getSubid());
                }
            });


            TextView profile = (TextView) layout.findViewById(R.id.profile);
            profile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myprofile = new Intent(context, MyProfileActivity.class);
                    myprofile.putExtra("sub_id",userobject.getSubid() );
                    context.startActivity(myprofile);
                }
            });
            TextView username = (TextView) layout.findViewById(R.id.username);
            username.setText(userobject.getFname()+" "+userobject.getLname());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
