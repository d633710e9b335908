/*
 * Keeps one item's comments as a JSON list of strings in the app's preferences, under a key made
 * from the screen's controller and the item's guid. onCreateView builds the list and the input,
 * then fills the list through getComments. A click on post hands the trimmed text to postComment,
 * which rewrites the whole stored list and reports the new count to the host activity. Every read
 * goes back to the preferences, so the stored list is the only source.
 */
package com.zalralor.devpackage.comments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalralor.framework.BaseDetailActivity;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.useractions.OnUserActionCommentPost;

import net.manageapps.app_38741.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on an item, kept on the device, and a field to post one.
 */
public class CommentsListFragment extends Fragment {

    private static final String ARG_KEY = "comments_key";

    private ArrayAdapter<String> adapter;
    private EditText input;

    /**
     * The key is built once and kept in the arguments, so it survives the fragment being
     * recreated. Controller "music" and guid "42" give "comments_music_42".
     */
    public static CommentsListFragment newInstance(String controller, String guid) {
        CommentsListFragment fragment = new CommentsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, Strings.build("comments", "_", controller, "_", guid));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.comments_list)).setAdapter(adapter);
        input = (EditText) view.findViewById(R.id.comment_input);
        view.findViewById(R.id.comment_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment(input.getText().toString().trim());
            }
        });
        getComments(true, false);
        return view;
    }

    private List<String> readComments() {
        String json = PreferenceManager.get().getString(getArguments().getString(ARG_KEY));
        // No stored value, or JSON that Gson reads as null, ends in a new empty list, so callers
        // can always add to the result.
        List<String> comments = json == null ? null : new Gson().<List<String>>fromJson(json, new TypeToken<List<String>>() { }.getType());
        return comments == null ? new ArrayList<String>() : comments;
    }

    private void postComment(String comment) {
        if (comment.isEmpty()) {
            return;
        }
        // The list is read fresh rather than taken from the adapter, so comments stored elsewhere
        // under the same key are kept. With 2 stored, the host is told "3".
        List<String> comments = readComments();
        comments.add(comment);
        PreferenceManager.get().putString(getArguments().getString(ARG_KEY), new Gson().toJson(comments));
        input.setText("");
        if (getActivity() instanceof OnUserActionCommentPost) {
            ((OnUserActionCommentPost) getActivity()).onCommentPostedSuccessfully(String.valueOf(comments.size()));
        }
    }

    /**
     * Shows the stored comments and their count on the detail screen.
     */
    public void getComments(boolean refresh, boolean showProgress) {
        // Before onCreateView has run there is no adapter, and the call does nothing.
        if (adapter == null) {
            return;
        }
        List<String> comments = readComments();
        // Without refresh, the stored comments are added after whatever the adapter already shows.
        if (refresh) {
            adapter.clear();
        }
        adapter.addAll(comments);
        if (getActivity() instanceof BaseDetailActivity) {
            ((BaseDetailActivity) getActivity()).updateCommentsCount(comments.size());
        }
    }

    public void showKeyboard() {
        if (input != null) {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
