/*
 * Hosts a ShareGridAdapter in a grid inside a SwipeRefreshLayout and passes share taps and
 * pull-to-refresh to the host activity, which must implement ShareGridListener. The ids come from
 * the arguments in onCreate unless a setter has already supplied them. Setters called after the
 * view exists pass new ids straight to the adapter, and onResume sends the held ids again. When a
 * featured share is set it takes the whole first row of the grid.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ShareGridFragment extends Fragment implements ShareGridAdapter.OnShareClickListener {

    /**
     * Implemented by the host activity; onShareClicked gets the raw adapter position, featured
     * item included.
     */
    public interface ShareGridListener {
        public void onShareClicked(int position);
        public void onRefresh();
    }

    private ShareGridFragment.ShareGridListener listener;

    @Override
    public void onItemClick(int position) {
        listener.onShareClicked(position);
    }

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ShareGridAdapter adapter;

    private ArrayList<String> shareIds;
    private String featuredShareId;

    private SwipeRefreshLayout refreshLayout;

    /**
     * The ids go into the argument bundle so they survive re-creation of the fragment.
     */
    public static ShareGridFragment newInstance(ArrayList<String> shareIds, String featuredShareId){
        ShareGridFragment fragInstance = new ShareGridFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("shareIds", shareIds);
        args.putString("featuredShareId", featuredShareId);
        fragInstance.setArguments(args);
        return fragInstance;
    }

    public static ShareGridFragment newInstance(ArrayList<String> shareIds){
        ShareGridFragment fragInstance = new ShareGridFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("shareIds", shareIds);
        // A null featured id gives a grid with no featured item.
        args.putString("featuredShareId", null);
        fragInstance.setArguments(args);
        return fragInstance;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            // Fails at attach time, with the context named in the message, when the host does not
            // implement the listener.
            this.listener = (ShareGridFragment.ShareGridListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement ShareGridFragmentListener");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Pushes the ids held by the fragment, including ones set while no view existed;
        // onCreateView has always run by now, so adapter is set.
        adapter.setShareIdsAndFeatured(shareIds, featuredShareId);
    }

    /**
     * Before the view exists there is no refresh layout and the call does nothing.
     */
    public void setRefreshing(Boolean refreshing){
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Keeps the current featured id; the adapter is updated only once it exists, otherwise
     * onCreateView and onResume pick up the field.
     */
    public void setShareIds(ArrayList<String> shareIds){
        this.shareIds = shareIds;
        if(adapter != null){
            adapter.setShareIds(this.shareIds);
        }
    }

    public void setShareIdsAndFeatured(ArrayList<String> shareIds, String featuredShareId){
        this.shareIds = shareIds;
        this.featuredShareId = featuredShareId;
        if(adapter != null){
            adapter.setShareIdsAndFeatured(this.shareIds, this.featuredShareId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Ids set through a setter before onCreate win over the arguments.
        if(shareIds == null) {
            shareIds = getArguments().getStringArrayList("shareIds");
        }
        // A null featured id from a setter also counts as unset here, for example
        // setShareIdsAndFeatured(ids, null) followed by arguments holding "x" leaves "x" featured.
        if(featuredShareId == null) {
            featuredShareId = getArguments().getString("featuredShareId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_grid, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_share_grid_shares_recycler_view);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 100 off-screen cells bound, so scrolling back does not start new datastore
        // fetches for them.
        recyclerView.setItemViewCacheSize(100);
        // Uses the same column resource as the adapter, so cells of screenWidth / columns fill
        // each row exactly.
        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.share_grid_col_num));
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ShareGridAdapter(shareIds, featuredShareId, this);
        recyclerView.setAdapter(adapter);

        // The featured share spans the whole first row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, position 0 spans 3 when a featured share is set and every other
                // item spans 1; the field is read at lookup time, so later setter changes apply.
                return ((featuredShareId != null) && (position == 0)) ? layoutManager.getSpanCount() : 1;
            }
        });

        //Add the SwipeRefreshLayout to handle refreshing
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        return view;
    }


}
