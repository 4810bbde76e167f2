/*
 * A dialog fragment where the user types a URL and opens it in WebViewActivity. newInstance packs
 * the title and type into the fragment arguments. onCreateView inflates the dialog layout, shows
 * the title (default "Submit Url") with an upload icon, and wires the post button to start
 * WebViewActivity with the typed text as its origin extra.
 */
package com.elvatec.android.functionality;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.elvatec.android.webview.WebViewActivity;

import elvatec.jsonparsing.R;

public class EditDialog extends DialogFragment {

    private EditText mEditText;
    private Button post;

    public static EditDialog newInstance(String title, String type) {
        EditDialog frag = new EditDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments().getString("type", "submit");
        String title = getArguments().getString("title", "Submit Url");

        View view = inflater.inflate(R.layout.c_custom_dailog, container);
        // The left-icon feature is requested before the view returned here becomes the dialog's
        // content, which lets setFeatureDrawableResource below place the upload icon.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        mEditText = (EditText) view.findViewById(R.id.editTextDialogUserInput);
        post = (Button) view.findViewById(R.id.post);
        getDialog().setTitle(title);
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.c_action_upload);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here, so it stays open behind the web view. Empty
                // text is passed through as an empty origin.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("origin", mEditText.getText().toString());
                startActivity(intent);
            }
        });
        // Show soft keyboard automatically
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view;
    }

}
