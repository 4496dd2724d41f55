/*
 * Shows pledges as expandable rows, where each parent row is an ItemGroup whose header is a Pledge
 * objectId and whose first child is a TitledItem. Binding a parent fetches that pledge from the
 * local datastore, fills the row's charity name and logo, and copies the pledge's explanation text
 * into the child item. The child row shows that text with a choose button. Tapping either the
 * button or the whole child row passes the child's title to the ShareSelectedListener through
 * onPledgeSelected. The library's onCreate and onBind callbacks only forward to the typed create
 * and bind methods, casting to the inner holder classes.
 */
package org.taltanor.taltanor_android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BrowseCausesAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {

    /**
     * Receives the title of whichever child item the user chooses.
     */
    private BrowseShareListAdapter.ShareSelectedListener listener;
    /**
     * The same list handed to the library, kept so a group's parent index can be found for
     * notifyChildItemChanged.
     */
    private List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> causes;
    private LayoutInflater inflater;

    BrowseCausesAdapter(Context context, List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> causes, BrowseShareListAdapter.ShareSelectedListener l) {
        super(causes);
        this.listener = l;
        this.causes = causes;
        // The inflater comes from the constructor's context and serves both parent and child rows.
        inflater = LayoutInflater.from(context);
    }

    public ParentViewHolder createParentViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.item_browse_cause_parent, viewGroup, false);
        return new ParentViewHolder(view);
    }

    public ChildViewHolder createChildViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.item_browse_cause_child, viewGroup, false);
        return new ChildViewHolder(view);
    }

    public void bindParentView(final ParentViewHolder viewHolder, int position, com.bignerdranch.expandablerecyclerview.Model.ParentListItem cause) {
        final ItemGroup causeItem = (ItemGroup) cause;
        // The group header holds a Pledge objectId, and the pledge must already be in the local
        // datastore. On failure only the error is logged and the row's views are not updated. A
        // row recycled for another cause meanwhile is left to that cause.
        viewHolder.itemView.setTag(causeItem);
        // createWithoutData only sets the objectId, and the fetch fills the fields from the local
        // datastore later, on the callback.
        ParseObject pledge = ParseObject.createWithoutData("Pledge", causeItem.getHeader());
        pledge.fetchFromLocalDatastoreInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject pledge, ParseException e) {
                // The subtitle is stored before the tag check, so the group's data gets the text
                // even when the row now shows another cause.
                if (e == null) {
                    ((TitledItem) causeItem.getChildItemList().get(0)).setSubtitle(pledge.getString("explanationText"));
                    // A child row bound before the text came is bound again.
                    notifyChildItemChanged(causes.indexOf(causeItem), 0);
                    if (viewHolder.itemView.getTag() != causeItem) {
                        return;
                    }
                    // The charity name and logo are the only parent-row views set, and only after
                    // the tag check confirms the row still belongs to this cause.
                    String charityName = pledge.getString("charityString");
                    viewHolder.charityName.setText(charityName);

                    ParseFile charityLogo = pledge.getParseFile("charityLogo");
                    if (charityLogo != null) {
                        // Picasso shows the placeholder while the logo loads from the file's URL.
                        Uri uri = Uri.parse(charityLogo.getUrl());
                        Picasso.with(
                                viewHolder.logo.getContext())
                                .load(uri)
                                .placeholder(R.raw.place_holder)
                                .into(viewHolder.logo);
                    } else {
                        Log.e("BrowseCausesListAdapter", "charityLogoImage not found");
                        Crashlytics.log("BrowseCausesListAdapter: charityLogoImage not found");
                        // Without a logo, the placeholder itself is loaded, fitted and
                        // centre-cropped to the view.
                        Picasso.with(
                                viewHolder.logo.getContext())
                                .load(R.raw.place_holder)
                .fit().centerCrop().into(viewHolder.logo);
                    }
                } else {
                    // A fetch error is only reported to Crashlytics, so the row keeps whatever it
                    // showed before.
                    Crashlytics.logException(e);
                }
            }
        });
    }

    public void bindChildView(final ChildViewHolder viewHolder, int position, Object cause) {
        // The item is stored on the holder because both click paths read its title at click time
        // rather than at bind time.
        viewHolder.item = (TitledItem) cause;

        viewHolder.explanationText.setText(viewHolder.item.getSubtitle());
        // The listener is set again on each bind, and it reads viewHolder.item, so a recycled
        // holder reports its current item.
        viewHolder.chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPledgeSelected(viewHolder.item.getTitle());
            }
        });
    }

    /**
     * The library's create and bind callbacks forward to the typed methods above, which is where
     * the layouts and casts live.
     */
    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        return createParentViewHolder(parentViewGroup);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        return createChildViewHolder(childViewGroup);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder parentViewHolder, int parentPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem item) {
        bindParentView((ParentViewHolder) parentViewHolder, parentPosition, item);
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder childViewHolder, int parentPosition, Object childObject) {
        bindChildView((ChildViewHolder) childViewHolder, parentPosition, childObject);
    }

    /**
     * Looks up the charity name and logo views once per inflated parent row.
     */
    class ParentViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {
        TextView charityName;
        ImageView logo;

        ParentViewHolder(View v) {
            super(v);
            charityName = (TextView) v.findViewById(R.id.charity_string_textview);
            logo = (ImageView) v.findViewById(R.id.charity_logo_imageview);
        }
    }

    /**
     * Registers itself on the whole row, so a tap anywhere on the child selects the pledge just
     * like the choose button does.
     */
    class ChildViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder implements View.OnClickListener {
        TextView explanationText;
        ImageButton chooseButton;
        TitledItem item;

        ChildViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            explanationText = (TextView) v.findViewById(R.id.explanation_text_textview);
            chooseButton = (ImageButton) v.findViewById(R.id.choose_pledge_button);
        }

        @Override
        public void onClick(View v) {
            // item is the TitledItem set by the last bindChildView call on this holder.
            listener.onPledgeSelected(item.getTitle());
        }
    }

}
