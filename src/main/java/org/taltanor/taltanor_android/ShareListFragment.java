package org.taltanor.taltanor_android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shows a list of share ids and passes the pledge chosen from a share on to the host activity when
 * that host implements ShareSelectionListener.
 */
public class ShareListFragment extends Fragment implements BrowseShareListAdapter.ShareSelectedListener{

    private ArrayList<String> shareIds;
    private int scrollPosition;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private String selectedPledgeId;
    private Context context;

    /**
     * The ids and start position go into the arguments Bundle so they are still there when the
     * framework recreates the fragment through the empty constructor.
     */
    public static ShareListFragment newInstance(ArrayList<String> shareIds, int scrollPosition) {
        ShareListFragment fragment = new ShareListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("shareIds", shareIds);
        args.putInt("scrollPosition", scrollPosition);
        fragment.setArguments(args);
        return fragment;
    }

    public ShareListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only set by newInstance. A fragment built any other way has null arguments
        // here.
        shareIds = getArguments().getStringArrayList("shareIds");
        scrollPosition = getArguments().getInt("scrollPosition");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept so that selections can be passed on to it in onPledgeSelected.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // on return to this fragment, refresh data displayed in list
        BrowseShareListAdapter.refreshShares();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_shares_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.shares_recycler_view);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new BrowseShareListAdapter(shareIds, getActivity(), this);
        recyclerView.setAdapter(adapter);

        // scroll to position specified
        recyclerView.scrollToPosition(scrollPosition);
        return view;
    }

    @Override
    public void onPledgeSelected(String pledgeId) {
        selectedPledgeId = pledgeId;
        // If the host does not implement ShareSelectionListener, the cast fails and the selection
        // is only recorded in selectedPledgeId.
        try {
            ShareSelectionListener listener = (ShareSelectionListener) context;
            listener.onPledgeSelected(pledgeId);
        } catch (ClassCastException e) {
        }
    }

    /**
     * Implemented by the host activity to receive the chosen pledge id.
     */
    public interface ShareSelectionListener {
        void onPledgeSelected(String pledgeId);
    }

}
