/*
 * Shows one expandable row per pledge id passed in through the fragment arguments, each row headed
 * by the id and holding a single child item for the same id. newInstance stores the ids, onCreate
 * reads them back, and onCreateView builds the vertical list from them, so the fragment needs to
 * be made through newInstance before it is shown. A pledge selected in the list comes back through
 * onPledgeSelected and is forwarded to the hosting activity, which is expected to implement
 * ShareListFragment.ShareSelectionListener.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class BrowseCausesFragment extends Fragment implements BrowseShareListAdapter.ShareSelectedListener {
    private ArrayList<String> pledgeIds;
    private BrowseCausesAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Context context;

    public static BrowseCausesFragment newInstance(ArrayList<String> pledgeIds) {
        BrowseCausesFragment fragment = new BrowseCausesFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("pledgeIds", pledgeIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids come only from the arguments set by newInstance, and they are read here, before
        // onCreateView builds the rows from them.
        pledgeIds = getArguments().getStringArrayList("pledgeIds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_causes_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.causes_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> parentPledgeObjs = createParentItems();
        Log.d("BrowseCausesFragment", "onCreateView: parentPledges.size() = " + parentPledgeObjs.size());
        adapter = new BrowseCausesAdapter(getActivity(), parentPledgeObjs, this);

        // scroll an expanded cause to the top of the list
        adapter.setExpandCollapseListener(new com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                // The offset is the distance from the list's top edge to the expanded row. Here it
                // is one parent row height, converted from the dimension resource to whole pixels.
                layoutManager.scrollToPositionWithOffset(position, (int) getResources().getDimension(R.dimen.browse_cause_parent_height));
            }
            @Override
            public void onListItemCollapsed(int i) {

            }
        });

        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Groups are built in the order of pledgeIds. For ids "a" and "b" it gives two groups, headed
     * "a" and "b", each with one TitledItem for its own id. An empty id list gives an empty list.
     */
    private ArrayList<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> createParentItems() {
        ArrayList<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> parentPledges = new ArrayList<>();
        for (int i = 0; i < pledgeIds.size(); i++) {
            String pledgeId = pledgeIds.get(i);
            ItemGroup parentPledge = new ItemGroup();
            parentPledge.setHeader(pledgeId);
            ArrayList<Object> children = new ArrayList<>();
            children.add(new TitledItem(pledgeId));
            parentPledge.setItems(children);
            parentPledges.add(parentPledge);
        }
        return parentPledges;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so onPledgeSelected can reach the hosting activity.
        this.context = context;
    }

    /**
     * Called by the adapter that onCreateView handed this fragment to as its listener.
     */
    @Override
    public void onPledgeSelected(String pledgeId) {
        try {
            ShareListFragment.ShareSelectionListener listener = (ShareListFragment.ShareSelectionListener) context;
            listener.onPledgeSelected(pledgeId);
        } catch (ClassCastException e) {
            // If the host does not implement the listener, the exception is only logged. The
            // selection is dropped and nothing is thrown.
            Crashlytics.logException(e);
        }
    }
}
