/*
 * Builds one page of a tutorial. Spacer views place a highlighted item area at a given offset and
 * size, unneeded slide-indicator dots are hidden, and two buttons hand control back to the parent
 * fragment. newInstance packs the measurements and flags into the arguments bundle, and
 * onCreateView unpacks them and applies them to the inflated layout. The fragment must be hosted
 * as a child of TutorialDialogFragment, because both buttons cast the parent to that type.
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

public class TutorialOneFragment extends Fragment
{
    //parameters
    private int[] paddingSizes;
    /**
     * These fields are read from this instance's arguments when its view is created.
     */
    private int[] itemSize;
    private int topInset;
    private boolean showDotTwo;
    private boolean showDotThree;

    /**
     * margins and itemSizeMeas each need at least two entries: index 0 is the horizontal value and
     * index 1 the vertical one. All sizes are passed straight into layout params, so they are in
     * pixels.
     */
    public static Fragment newInstance(int[] margins, int[] itemSizeMeas, int topInsetMeas, boolean dot2, boolean dot3)
    {
        TutorialOneFragment fragment = new TutorialOneFragment();
        Bundle args = new Bundle();
        args.putIntArray("paddingSizes", margins);
        args.putIntArray("itemSize", itemSizeMeas);
        args.putInt("topInset", topInsetMeas);
        args.putBoolean("showDotTwo", dot2);
        args.putBoolean("showDotThree", dot3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments are non-null only when the fragment was built through newInstance. The
        // framework keeps this bundle across recreation, so reading it here works both on first
        // creation and after recreation.
        Bundle args = getArguments();
        paddingSizes = args.getIntArray("paddingSizes");
        itemSize = args.getIntArray("itemSize");
        topInset = args.getInt("topInset");
        showDotTwo = args.getBoolean("showDotTwo");
        showDotThree = args.getBoolean("showDotThree");
        View view = inflater.inflate(R.layout.fragment_dialog_tutorial_one, container, false);
        View itemView = view.findViewById(R.id.itemView);
        Button nextButton = view.findViewById(R.id.nextTutButton);
        LinearLayout topPaddingLinLa = view.findViewById(R.id.topPaddingLinLa);
        View leftPaddingView = view.findViewById(R.id.leftPaddingView);
        Button quitTutorial = view.findViewById(R.id.quitTutorial);
        ImageView dotTwo = view.findViewById(R.id.tutSlideDot2);
        ImageView dotThree = view.findViewById(R.id.tutSlideDot3);

        quitTutorial.setAllCaps(false);

        //hide the slide dots that are not needed
        if (!showDotTwo && !showDotThree)
        {
            dotTwo.setVisibility(View.GONE);
            dotThree.setVisibility(View.GONE);
        }
        // Together with the check above, this gives the following cases: both flags true shows
        // both dots, exactly one flag true hides dot two and keeps dot three, and both flags false
        // hides both dots.
        if (!showDotTwo || !showDotThree)
        {
            dotTwo.setVisibility(View.GONE);
        }

        //add listener to nextButton
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialDialogFragment) TutorialOneFragment.this.getParentFragment()).showNextPage();
            }
        });

        //quit button
        quitTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutorialDialogFragment) TutorialOneFragment.this.getParentFragment()).quitTutorial();
            }
        });

        //screen density
        float scale = this.getResources().getDisplayMetrics().density;

        //set correct width and height
        topPaddingLinLa.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingSizes[1] - topInset));
        // The top spacer above gets height paddingSizes[1] minus topInset, for example 400 - 60 =
        // 340 px. This left spacer takes width paddingSizes[0] at full height, which offsets the
        // item view that is sized next to itemSize[0] by itemSize[1].
        leftPaddingView.setLayoutParams(new LinearLayout.LayoutParams(paddingSizes[0], LinearLayout.LayoutParams.MATCH_PARENT));
        itemView.setLayoutParams(new LinearLayout.LayoutParams(itemSize[0], itemSize[1]));

        //return view to be deployed
        return view;

    }

}
