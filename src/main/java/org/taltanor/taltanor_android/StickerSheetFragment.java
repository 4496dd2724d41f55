/*
 * Displays a pledge's stickers in a four-column RecyclerView grid and forwards sticker events to
 * its hosting activity. newInstance stores the pledge id in the arguments, onCreate reads it back,
 * and onCreateView hands it to a StickerSheetAdapter that calls this fragment through
 * StickerSheetListener. This fragment passes each call on to the activity listeners captured in
 * onAttach. setTrashHighlighted swaps the grid for a wobbling trash icon and back.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * A fragment showing the stickers of a pledge in a grid, with a trash area that can be shown
 * in place of the grid.
 */
public class StickerSheetFragment extends Fragment implements StickerSheetListener {

    /**
     * Both listeners are the hosting activity, cast in onAttach.
     */
    private StickerSelectedListener stickerSelectedListener;
    private StickersLoadedListener stickersLoadedListener;

    private ImageView trashImageView;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private String pledgeId;

    /**
     * Listener interface for notifying the Activity that a sticker was selected
     */
    public interface StickerSelectedListener {
        void onStickerSelected(VectorSticker sticker);
    }

    /**
     * Listener interface for notifying the Activity that the stickers have finished loading
     */
    public interface StickersLoadedListener {
        void onStickersLoaded();
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; arguments
     * go through newInstance instead.
     */
    public StickerSheetFragment(){
    }

    public static StickerSheetFragment newInstance(String pledgeId) {
        StickerSheetFragment fragment = new StickerSheetFragment();
        Bundle args = new Bundle();
        args.putString("pledgeId", pledgeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the arguments so the id survives the fragment being recreated.
        pledgeId = getArguments().getString("pledgeId");
    }

    /**
     * This callback is needed to set up the interface between this Fragment's parent Activity and
     * this Fragment so communication can occur between them.
     *
     * @param context The current context; the parent Activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The hosting activity must implement both listener interfaces, or attaching fails
            // with a ClassCastException.
            stickerSelectedListener = (StickerSelectedListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnStickerSelectedListener");
        }

        try {
            stickersLoadedListener = (StickersLoadedListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnStickersLoadedListener");
        }
    }

    /**
     * Uses views created in onCreateView, so it must only be called once the view exists.
     * Highlighting hides the grid but keeps its space (INVISIBLE, not GONE) and shows the trash
     * icon with the wobble animation; un-highlighting reverses this and clears the animation.
     */
    public void setTrashHighlighted(boolean highlighted) {

        if (highlighted) {
            recyclerView.setVisibility(View.INVISIBLE);
            trashImageView.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wobble);
            trashImageView.setAnimation(animation);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            trashImageView.clearAnimation();
            trashImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sticker_sheet, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.sticker_sheet_recycler_view);
        // use a grid with 4 columns
        layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        adapter = new StickerSheetAdapter(pledgeId, this, getContext());
        recyclerView.setAdapter(adapter);

        trashImageView = (ImageView)view.findViewById(R.id.sticker_sheet_trash_imageview);

        return view;
    }

    @Override
    public void onStickerSelected(VectorSticker sticker) {
        // Forwards the adapter's selection to the activity unchanged.
        stickerSelectedListener.onStickerSelected(sticker);
    }

    @Override
    public void notifyStickersLoaded() {
        // Called through StickerSheetListener when the adapter reports that the stickers have
        // loaded; passed on to the activity.
        stickersLoadedListener.onStickersLoaded();
    }
}
