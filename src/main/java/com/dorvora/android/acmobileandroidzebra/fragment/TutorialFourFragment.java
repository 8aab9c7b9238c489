/*
 * Builds a single tutorial page whose slide dots, quit button and top spacer depend on the values
 * newInstance stores. The quit button hands control to the parent TutorialDialogFragment, so this
 * page has to be hosted as that fragment's child.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.locale.LocaleStrings;

import com.dorvora.android.acmobileandroidzebra.R;

/**
 * One tutorial page. Its settings are kept in its arguments and read when its view is created.
 */
public class TutorialFourFragment extends Fragment {

    private int[] dimensions;
    private int headerHeight;
    private boolean hasNextPage;
    private boolean hasPreviousPage;

    public TutorialFourFragment() {
    }
    
    /**
     * metrics needs at least two entries, because onCreateView reads the second one for the spacer
     * height.
     */
    public static Fragment newInstance(int[] metrics, int systemHeightOffset, boolean proceed, boolean back) {
        Fragment fragment = new TutorialFourFragment();
        Bundle args = new Bundle();
        args.putIntArray("dimensions", metrics);
        args.putInt("headerHeight", systemHeightOffset);
        args.putBoolean("hasNextPage", proceed);
        args.putBoolean("hasPreviousPage", back);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        dimensions = args.getIntArray("dimensions");
        headerHeight = args.getInt("headerHeight");
        hasNextPage = args.getBoolean("hasNextPage");
        hasPreviousPage = args.getBoolean("hasPreviousPage");

        View rootView = inflater.inflate(R.layout.fragment_dialog_tutorial_four, container, false);

        LinearLayout topPadding = (LinearLayout) rootView.findViewById(R.id.topPaddingLinLa);
        Button quitTutorial = (Button) rootView.findViewById(R.id.quitTutorialButton);

        ImageView slide_dot_1 = (ImageView) rootView.findViewById(R.id.tutSlideDot1);
        ImageView slide_dot_2 = (ImageView) rootView.findViewById(R.id.tutSlideDot2);
        ImageView slide_dot_3 = (ImageView) rootView.findViewById(R.id.tutSlideDot3);

        TextView tabSelectTip = (TextView) rootView.findViewById(R.id.tutTabSelect2);
        tabSelectTip.setText(LocaleStrings.getLocalizedString(getContext(), R.string.tut_tab_select_2));

        // Keeps the quit label in the case the layout gives it, not upper case.
        quitTutorial.setAllCaps(false);

        // Dot rules: with no neighbour pages, dots 2 and 3 hide; with one neighbour missing, only
        // dot 2 hides. For a first page (next true, previous false), dots 1 and 3 stay, though the
        // Japanese locale check below can still hide dot 1.
        if (!hasNextPage && !hasPreviousPage) {
            slide_dot_2.setVisibility(View.GONE);
            slide_dot_3.setVisibility(View.GONE);
        }

        if (!hasNextPage || !hasPreviousPage) {
            slide_dot_2.setVisibility(View.GONE);
        }
        if (LocaleStrings.isJapaneseEnabled()) {
            slide_dot_1.setVisibility(View.GONE);

        }

        quitTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs the parent fragment to be a TutorialDialogFragment, which ends the
                // tutorial.
                TutorialDialogFragment tutDialog = (TutorialDialogFragment) getParentFragment();
                tutDialog.quitTutorial();
            }
        });

        // The spacer height is the second metrics value minus the header offset minus 40 dp in
        // pixels. At density 2.0 with values 1920 and 100, the padding is 80 and the height is
        // 1740; at density 1.5, the padding is 60.
        float sizeMultiplier = getResources().getDisplayMetrics().density;

        final int padding = (int) (40.0f * sizeMultiplier);

        topPadding.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dimensions[1] - headerHeight - padding));

        return rootView;
    }
}
