/*
 * Shows one intro page: the explanation text and page number come from its arguments, and both
 * must be present or onCreate throws. The page number is stored as the root view's tag, and the
 * text is filled into the view in onViewCreated.
 */
package org.taltanor.taltanor_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntroFragment extends Fragment {
    private int page;
    private String explanationText;

    public static IntroFragment newInstance(String explanationText, int page) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putString("explanationText", explanationText);
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast if the fragment was built without newInstance or with a missing argument.
        if (!getArguments().containsKey("explanationText")) {
            throw new RuntimeException("Fragment must contain a \"explanationText\" argument!");
        }
        explanationText = getArguments().getString("explanationText");

        if (!getArguments().containsKey("page")) {
            throw new RuntimeException("Fragment must contain a \"page\" argument!");
        }
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_intro, container, false);
        // Tags the root view with its page index so that code holding only the view can tell which
        // page it shows.
        view.setTag(page);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView explanation = (TextView) view.findViewById(R.id.fragment_intro_explanation);
        // Set here rather than in onCreateView so that the view lookup runs on the fully inflated
        // layout.
        explanation.setText(explanationText);
    }
}
