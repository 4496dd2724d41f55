/*
 * Lets the user search for users by name and opens the profile of a chosen match. A submitted
 * query goes to the Parse cloud function "searchUsers". The results are re-pinned under the local
 * group "searchResults", collected into users and shown as "@username" rows. searchUsers swaps in
 * a fresh users list before each call, and the callbacks act only while that list is still current
 * and the fragment still has an activity. A tapped row's position indexes users directly, so users
 * and the adapter's strings must stay in the same order. On a failed call the user gets a dialog
 * whose only button closes the host activity.
 */
package org.taltanor.taltanor_android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFragment extends Fragment implements SearchResultsAdapter.OnResultSelectedListener {

    /**
     * Kinds of search the fragment can be created for; newInstance stores the chosen one in the
     * arguments under "searchType".
     */
    public enum SearchType {
        USER,
    };

    private SearchView searchView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SearchResultsAdapter adapter;

    /**
     * Being static, its value is shared by every SearchFragment instance; in this code it is
     * assigned only from a saved state bundle in onCreateView.
     */
    private static SearchType searchType;

    /**
     * The users behind the rows, in row order; searchUsers replaces the whole list, and the
     * callbacks compare against it to tell whether their search is still the latest.
     */
    private ArrayList<ParseUser> users = new ArrayList<>();

    /**
     * Puts the type in the argument bundle, which survives re-creation, instead of passing it to a
     * constructor.
     */
    public static SearchFragment newInstance(SearchType type){
        SearchFragment fragInstance = new SearchFragment();
        Bundle args = new Bundle();
        args.putSerializable("searchType", type);
        fragInstance.setArguments(args);
        return fragInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        view.setTag("SearchFragment");

        // Only a re-created fragment has saved state, so a fresh one keeps whatever searchType
        // already holds.
        if(savedInstanceState != null){
            searchType = (SearchType) savedInstanceState.getSerializable("searchType");
        }

        searchView = (SearchView) view.findViewById(R.id.fragment_search_searchview);
        searchView.setQueryHint("Search users...");
        // A tap on the collapsed search icon expands it into an editable field.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty submission starts no search; searchUsers reads the query from
                // searchView itself, not from s. Returning false lets SearchView carry out its
                // default submit handling.
                if(!s.equals("")){
                    searchUsers();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone searches nothing; only a submit does.
                return false;
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_search_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A null list gives an empty adapter, because the SearchResultsAdapter constructor copies
        // only a non-null list.
        adapter = new SearchResultsAdapter(null, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void updateAdapter(){
        ArrayList<String> usernames = new ArrayList<>();
        for(int i = 0; i<users.size(); i++){
            usernames.add("@" + users.get(i).getUsername());
        }

        adapter = new SearchResultsAdapter(usernames, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResultSelected(int position){
        // position comes from SearchResultsAdapter and indexes users, which holds as long as users
        // has not changed since the last updateAdapter.
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        String userId = users.get(position).getObjectId();
        Log.d("SearchFragment", "OnSearchResultSelected: userId = "+userId);

        intent.putExtra("userId", userId);
        getContext().startActivity(intent);
    }

    private void searchUsers(){
        // A new list is assigned before the call, so each search fills an empty list. A search
        // started later replaces it, and the results of this one are then dropped.
        final ArrayList<ParseUser> foundUsers = new ArrayList<ParseUser>();
        users = foundUsers;

        ((BaseActivity)getActivity()).setProgressVisibility(View.VISIBLE);

        HashMap<String, Object> params = new HashMap<String, Object>();

        // The current query text is sent to the cloud function under the key
        // "usernameQueryString".
        params.put("usernameQueryString", searchView.getQuery().toString());

        // The callback gets a raw ArrayList; handleResults treats its elements as ParseObjects,
        // and later code casts each one to ParseUser.
        ParseCloud.callFunctionInBackground("searchUsers", params, new FunctionCallback<ArrayList>() {
            public void done(ArrayList results, com.parse.ParseException e) {
                handleResults(results, e);
            }

            public void handleResults(final ArrayList<ParseObject> results, com.parse.ParseException e){
                // A newer search, or a screen the user has left, has no use for these results.
                if(users != foundUsers || getActivity() == null){
                    return;
                }
                if(e == null){
                    if(results != null && results.size() != 0) {
                        Log.d("SearchFragment", "done: getSearchResults success "
                                + results.size() + " objects found");

                        // The old "searchResults" pin group is cleared before the new results are
                        // pinned. The pin is started even when the search is no longer current,
                        // and the unpin callback's exception is not checked.
                        ParseObject.unpinAllInBackground("searchResults", new DeleteCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                ParseObject.pinAllInBackground("searchResults", results);
                                // Checked again because the unpin finishes later, by which time a
                                // newer search may have replaced users or the fragment may have
                                // lost its activity.
                                if(users != foundUsers || getActivity() == null){
                                    return;
                                }
                                for (int i = 0; i < results.size(); i++) {
                                    ParseUser user = (ParseUser) results.get(i);
                                    users.add(user);
                                }

                                updateAdapter();
                                ((BaseActivity) getActivity()).setProgressVisibility(View.INVISIBLE);
                            }
                        });
                    }else{
                        // With null or no results, users stays empty, so the list shows no rows
                        // and the spinner is hidden.
                        updateAdapter();
                        ((BaseActivity)getActivity()).setProgressVisibility(View.INVISIBLE);
                    }
                }else{
                    // The error is passed to SessionErrorHandler first, then logged locally and to
                    // Crashlytics.
                    SessionErrorHandler.handleError(e);

                    Log.e("SearchFragment", "getSearchResults pinAll", e);
                    Crashlytics.logException(e);

                    ((BaseActivity)getActivity()).setProgressVisibility(View.INVISIBLE);

                    // The dialog's only button finishes the activity that hosts this fragment's
                    // context, so a failed search closes the whole screen.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble phoning home. Please try again later")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) getContext()).finish();
                                }
                            })
                            .show();
                }
            }
        });
    }
}
