/*
 * Tutorial page that outlines the program notification button and sits inside
 * TutorialDialogFragment. newInstance stores the button's location and size, the status bar height
 * and which buttons exist in the arguments. onCreateView reads them back, hides the progress dots
 * that don't apply, lays out spacers so the outlined area lands on the button, and hooks the next
 * and quit buttons to the parent dialog. Its only difference from the course button page is a quit
 * Button shown without all-caps in place of a text view.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;

import app.locale.LocaleStrings;

public class TutorialTwoFragment extends Fragment {
    
    private int statusBarHeight;
    /**
     * Holds the value stored under "itemLocation", not a size: index 0 is the x offset, index 1
     * the y offset.
     */
    private int[] titleLayoutSize;
    private int[] itemViewSize;
    private boolean hasProgramNotif = false;
    private boolean hasCourseNotif = false;
    
    /**
     * The values are kept in the fragment's arguments and read when its view is created. Both
     * arrays need at least two elements.
     */
    public static Fragment newInstance(int[] itemLocation, int[] itemSize, int statusBarHeight, boolean hasProgramNotif, boolean hasCourseNotif) {
        Fragment tutorialFragment = new TutorialTwoFragment();
        Bundle args = new Bundle();
        args.putIntArray("itemLocation", itemLocation);
        args.putIntArray("itemSize", itemSize);
        args.putInt("statusBarHeight", statusBarHeight);
        args.putBoolean("hasProgramNotif", hasProgramNotif);
        args.putBoolean("hasCourseNotif", hasCourseNotif);
        tutorialFragment.setArguments(args);
        return tutorialFragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Expects the arguments that newInstance sets; without them getArguments is null and
        // reading fails.
        Bundle args = getArguments();
        titleLayoutSize = args.getIntArray("itemLocation");
        itemViewSize = args.getIntArray("itemSize");
        statusBarHeight = args.getInt("statusBarHeight");
        hasProgramNotif = args.getBoolean("hasProgramNotif");
        hasCourseNotif = args.getBoolean("hasCourseNotif");
        
        final View root = inflater.inflate(R.layout.fragment_dialog_tutorial_two, container, false);
        View itemView = root.findViewById(R.id.itemView);
        View topPadding = (LinearLayout) root.findViewById(R.id.topPaddingLinLa);
        View leftPadding = root.findViewById(R.id.leftPaddingView);
        final Button nextButton = (Button) root.findViewById(R.id.nextTutButton);
        Button quitButton = (Button) root.findViewById(R.id.quitTutorial);
        ImageView tutSlideDot1 = (ImageView) root.findViewById(R.id.tutSlideDot1);
        ImageView tutSlideDot2 = (ImageView) root.findViewById(R.id.tutSlideDot2);
        ImageView tutSlideDot3 = (ImageView) root.findViewById(R.id.tutSlideDot3);
        // Keeps the quit label in its own letter case instead of the button's default upper case.
        quitButton.setAllCaps(false);
        
        // Dot rule: neither button present leaves only dot 1, exactly one present leaves dots 1
        // and 2, both present show all three; Japanese then drops dot 1 too.
        if (hasProgramNotif || hasCourseNotif) {
            //Do Nothing
        } else {
            tutSlideDot2.setVisibility(View.GONE);
            tutSlideDot3.setVisibility(View.GONE);
        }

        if (hasProgramNotif && hasCourseNotif) {
            //Do Nothing

        } else {
            tutSlideDot3.setVisibility(View.GONE);
        }
    
        if(LocaleStrings.isJapaneseEnabled()) {
            tutSlideDot1.setVisibility(View.GONE);
        }
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Relies on being a child page of TutorialDialogFragment; any other parent makes
                // this cast throw.
                TutorialDialogFragment parentFragment = (TutorialDialogFragment) getParentFragment();
                parentFragment.showNextPage();
            }
        });
    
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TutorialDialogFragment parentFragment = (TutorialDialogFragment) getParentFragment();
                parentFragment.quitTutorial();
            }
        });
        
        // A location of {16, 200} with a status bar height of 60 gives a top spacer 140 high and a
        // left spacer 16 wide, so the item view begins where the button is.
        final LinearLayout.LayoutParams topPaddingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleLayoutSize[1] - statusBarHeight);
        topPadding.setLayoutParams(topPaddingParams);
        final LinearLayout.LayoutParams leftPaddingParams = new LinearLayout.LayoutParams(titleLayoutSize[0], LinearLayout.LayoutParams.MATCH_PARENT);
        leftPadding.setLayoutParams(leftPaddingParams);
        // The outlined area gets exactly the button's size array, width then height.
        final LinearLayout.LayoutParams itemViewParams = new LinearLayout.LayoutParams(itemViewSize[0], itemViewSize[1]);
        itemView.setLayoutParams(itemViewParams);
        
        return root;
    }
}
