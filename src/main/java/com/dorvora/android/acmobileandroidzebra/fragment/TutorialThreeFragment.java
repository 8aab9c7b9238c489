/*
 * Tutorial page that outlines the course notification button and sits inside
 * TutorialDialogFragment. newInstance stores the button's location and size, the status bar height
 * and which buttons exist in the arguments; onCreateView reads them back, hides the progress dots
 * that don't apply, sizes spacer views so the outlined area sits at the button, and links the next
 * and quit controls to the parent dialog. It must be a child of TutorialDialogFragment, since both
 * click handlers cast the parent fragment to that type.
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

import com.dorvora.android.acmobileandroidzebra.R;

import app.locale.LocaleStrings;

public class TutorialThreeFragment extends Fragment {
    
    private int statusBarHeight;
    /**
     * Despite its name, this holds the item location read from "itemLocation": x at index 0, y at
     * index 1.
     */
    private int[] titleLayoutSize;
    private int[] itemViewSize;
    private boolean hasProgramNotif = false;
    private boolean hasCourseNotif = false;
    
    
    /**
     * The values are kept in the fragment's arguments and read when its view is created. Both
     * arrays need at least two elements: index 0 is x or width, index 1 is y or height.
     */
    public static Fragment newInstance(int[] itemLocation, int[] itemSize, int statusBarHeight, boolean hasProgramNotif, boolean hasCourseNotif) {
        Fragment tutorialFragment = new TutorialThreeFragment();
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Arguments must have been set by newInstance; all the values used below come from them.
        final Bundle args = getArguments();
        titleLayoutSize = args.getIntArray("itemLocation");
        itemViewSize = args.getIntArray("itemSize");
        statusBarHeight = args.getInt("statusBarHeight");
        hasProgramNotif = args.getBoolean("hasProgramNotif");
        hasCourseNotif = args.getBoolean("hasCourseNotif");
        
        final View root = inflater.inflate(R.layout.fragment_dialog_tutorial_three, container, false);
        final Button nextButton = (Button) root.findViewById(R.id.nextTutButton);
        final LinearLayout topPadding = (LinearLayout) root.findViewById(R.id.topPaddingLinLa);
        View leftPadding = root.findViewById(R.id.leftPaddingView);
        View itemView = root.findViewById(R.id.itemView);
        TextView quitTextView = (TextView) root.findViewById(R.id.quitTutorialTextView);
        ImageView tutSlideDot1 = (ImageView) root.findViewById(R.id.tutSlideDot1);
        ImageView tutSlideDot2 = (ImageView) root.findViewById(R.id.tutSlideDot2);
        ImageView tutSlideDot3 = (ImageView) root.findViewById(R.id.tutSlideDot3);
        
        // With neither button present, only the first dot stays; with one of the two present, dots
        // 1 and 2 stay; with both, all three show. Japanese then also hides dot 1.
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
                // The parent must be a TutorialDialogFragment, or this cast fails when the button
                // is tapped.
                TutorialDialogFragment parentFragment = (TutorialDialogFragment) getParentFragment();
                parentFragment.showNextPage();
            }
        });

        quitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TutorialDialogFragment parentFragment = (TutorialDialogFragment) getParentFragment();
                parentFragment.quitTutorial();
            }
        });
        

        // The top spacer is the item's y minus the status bar height and the left spacer is its x,
        // so the item view starts at the item. For location {40, 300} and a status bar height of
        // 72, the spacers are 228 high and 40 wide.
        final LinearLayout.LayoutParams topPaddingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleLayoutSize[1] - statusBarHeight);
        topPadding.setLayoutParams(topPaddingParams);
        final LinearLayout.LayoutParams leftPaddingParams = new LinearLayout.LayoutParams(titleLayoutSize[0], LinearLayout.LayoutParams.MATCH_PARENT);
        leftPadding.setLayoutParams(leftPaddingParams);
        // The outlined area takes the item's width and height, for example 120 by 96 for a size of
        // {120, 96}.
        final LinearLayout.LayoutParams itemViewParams = new LinearLayout.LayoutParams(itemViewSize[0], itemViewSize[1]);
        itemView.setLayoutParams(itemViewParams);
        
        return root;
    }
}
