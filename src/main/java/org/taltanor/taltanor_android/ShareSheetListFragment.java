/*
 * Shows share sheets in a horizontal row through a ShareSheetAdapter. The ids come from the
 * "shareSheetIds" argument in onCreate unless setSheetIds has already set them. Calls made after
 * the view exists reach the adapter directly, and onResume sends the held ids again.
 */
package org.taltanor.taltanor_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ShareSheetListFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ShareSheetAdapter adapter;

    /**
     * Null until a setter or onCreate fills it; a value set before onCreate wins over the
     * arguments.
     */
    private ArrayList<String> sheetIds = null;

    //Use fragment arguments as instructions for what to load
    public static ShareSheetListFragment newInstance(ArrayList<String> shareSheetIds){
        ShareSheetListFragment fragInstance = new ShareSheetListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("shareSheetIds", shareSheetIds);
        fragInstance.setArguments(args);
        return fragInstance;
    }

    /**
     * Before onCreateView there is no adapter, so the ids are only stored and reach it through
     * onCreateView and onResume.
     */
    public void setSheetIds(ArrayList<String> sheetIds){
        this.sheetIds = sheetIds;
        if(adapter != null){
            adapter.setSheetIds(sheetIds);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // By onResume, onCreateView has run, so adapter is set and gets the latest ids.
        adapter.setSheetIds(sheetIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(sheetIds == null) {
            sheetIds = getArguments().getStringArrayList("shareSheetIds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sharesheet_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.shares_recycler_view);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 10 off-screen rows bound, so scrolling back does not fetch their sheets
        // again.
        recyclerView.setItemViewCacheSize(10);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ShareSheetAdapter(sheetIds);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
