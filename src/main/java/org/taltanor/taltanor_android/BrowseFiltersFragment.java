/*
 * Loads the list of filters from a Parse cloud function, renders each one on the user's thumbnail
 * in the background, and shows the results in a horizontal list whose taps are passed on to the
 * hosting activity. The thumbnail arrives through the arguments set by newInstance, and loading
 * starts in onCreate, before the view exists. FilterLoadTask appends to the same filters list the
 * adapter was built with, then tells the host through OnFiltersLoadedListener and rebinds the
 * adapter. onAttach requires the host to implement both listener interfaces.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class BrowseFiltersFragment extends Fragment implements FilterListAdapter.FilterAdapterListener {
    private ArrayList<FilterItem> filters = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FilterListAdapter adapter;

    private OnFilterSelectedListener filterSelectedListener;
    private OnFiltersLoadedListener filtersLoadedListener;
    private Bitmap userThumbnail;

    public static BrowseFiltersFragment newInstance(Bitmap bitmap) {
        BrowseFiltersFragment fragment = new BrowseFiltersFragment();
        Bundle args = new Bundle();
        args.putParcelable("userThumbnail", bitmap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onFilterSelected(ParseObject filter) {
        // Forwards a tap from FilterListAdapter to the host that onAttach stored.
        filterSelectedListener.onFilterSelected(filter);
    }

    private void loadFilters() {
        // The function gets no parameters. Its result is cast to a list of ParseObject, one per
        // filter.
        ParseCloud.callFunctionInBackground("getFilters", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                handleFilters((ArrayList<ParseObject>) o, e);
            }

            public void handleFilters(ArrayList<ParseObject> filterObjs, com.parse.ParseException e) {
                // A fragment the user has left has no screen to show the filters or the error on.
                if (getContext() == null) {
                    return;
                }
                if (e == null) {
                    // Rendering runs in FilterLoadTask's background step, and the filters only
                    // reach the screen in its onPostExecute.
                    new FilterLoadTask().execute(filterObjs);
                } else {
                    // On a failure the error goes to SessionErrorHandler, the log and Crashlytics.
                    // The user gets a dialog whose Ok button only closes it, and the list stays
                    // empty.
                    SessionErrorHandler.handleError(e);
                    Log.e("BrowseFiltersFragment", "get filters failure: " + e);
                    Crashlytics.logException(e);
                    new AlertDialog.Builder(getContext())
                            .setTitle("Whoops!")
                            .setMessage("Sorry, we're having trouble with our filters. Please try again later")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userThumbnail = (Bitmap) getArguments().get("userThumbnail");
        // The cloud call starts here, so its result can come back before or after onCreateView.
        // onPostExecute uses adapter, so it needs the view to have been made by then.
        loadFilters();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host missing either interface fails here, with a ClassCastException whose message
        // names the interface, instead of failing later when a listener is called.
        try {
            filterSelectedListener = (OnFilterSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnFilterSelectedListener");
        }
        try {
            filtersLoadedListener = (OnFiltersLoadedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnFiltersLoadedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_filters, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.browse_filters_recycler_view);
        // Adapter changes are taken not to change the list's own size. Up to 20 item views that
        // scroll off screen are kept ready to rebind.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares the filters list, which stays empty until FilterLoadTask fills it.
        adapter = new FilterListAdapter(getContext(), filters, this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(ParseObject filter);
    }

    public interface OnFiltersLoadedListener {
        void onFiltersLoaded();
    }

    private class FilterLoadTask extends AsyncTask<ArrayList<ParseObject>, Void, Void> {
        // Taken when the task is made, so that rendering goes on if the fragment is left meanwhile.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected Void doInBackground(ArrayList<ParseObject>... params) {
            FilterItem item;
            ParseObject filterObj;
            String filterName;
            int priority;

            // render a preview thumbnail of the user's photo for each filter
            for (int i = 0; i < params[0].size(); i++) {
                filterObj = params[0].get(i);
                filterName = filterObj.getString("name");
                priority = filterObj.getInt("priority");
                // Each filter gets its own PledgeFilter, built from the ParseObject, and its own
                // GPUImage. The rendered copy of userThumbnail becomes the item's thumbnail,
                // stored with the object's name and priority. Items are appended in the order the
                // cloud function returned them.
                PledgeFilter filter = new PledgeFilter(filterObj);
                GPUImage gpuImage = new GPUImage(context);
                gpuImage.setFilter(filter);
                Bitmap thumbnail = gpuImage.getBitmapWithFilterApplied(userThumbnail);
                item = new FilterItem(thumbnail, filterObj, filterName, priority);
                filters.add(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The host is told first, then the adapter rebinds. setItems is handed the list the
            // adapter already holds, so this only refreshes the rows.
            filtersLoadedListener.onFiltersLoaded();
            adapter.setItems(filters);
        }
    }

}
