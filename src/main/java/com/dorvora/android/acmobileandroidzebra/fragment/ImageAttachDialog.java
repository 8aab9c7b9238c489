/*
 * Dialog that pages through images. The paths and a start index come in as arguments, a ViewPager
 * shows the paths through FragmentAdapter, and two arrow buttons step one page back or forward.
 * currentPosition tracks the page on screen and drives arrow visibility: the back arrow hides on
 * the first page and the forward arrow on the last. When the adapter reports changed items through
 * onItemsChanged, the dialog dismisses itself.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.ui3.FragmentAdapter;

import com.dorvora.android.acmobileandroidzebra.R;

public class ImageAttachDialog extends DialogFragment implements FragmentAdapter.Listener {

    /**
     * Holds the most recent instance built by newInstance; each call replaces it.
     */
    public static ImageAttachDialog currentInstance;
    private View rootView;
    private ViewPager viewPager;
    private ImageView previousButton;
    private ImageView nextButton;
    private FragmentAdapter pagerAdapter;
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Index of the page on screen. onPageSelected updates it, and the arrow clicks step from it.
     */
    private int currentPosition = 0;
    private int initialPosition = 0;

    public ImageAttachDialog(){

    }
   
    public static ImageAttachDialog newInstance(ArrayList<String> imagePaths, int position){
        currentInstance = new ImageAttachDialog();
        Bundle args = new Bundle();
        args.putInt("POSITION", position);
        args.putStringArrayList("ARR_IMAGE_ATTACH", imagePaths);
        currentInstance.setArguments(args);
        return currentInstance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, and the window background is set to a transparent color so that
        // only the layout shows.
        rootView = inflater.inflate(R.layout.dialog_image_attach,null);
        if(getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent_white);
        }
        return rootView;
    }

    @Override
    public void onItemsChanged() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * The window size is set here rather than in onCreateView: full width, with the height
     * wrapping the content.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        viewPager = rootView.findViewById(R.id.vpImageAttach);
        previousButton = rootView.findViewById(R.id.ivPrevious);
        nextButton = rootView.findViewById(R.id.ivNext);
        // Without arguments, the empty list and position 0 stay in place.
        if (getArguments() != null){
            imagePaths = getArguments().getStringArrayList("ARR_IMAGE_ATTACH");
            currentPosition = initialPosition = getArguments().getInt("POSITION");
        }

        // The adapter gets this dialog as its listener, which is how onItemsChanged is reached.
        pagerAdapter = new FragmentAdapter(getChildFragmentManager(), imagePaths, this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setClipToPadding(true);
        viewPager.setCurrentItem(initialPosition);
        builder.setView(rootView);

        // Sets the arrows for the starting page by the same rules onPageSelected applies later.
        // With three paths and position 2, the back arrow shows and the forward arrow hides; with
        // one path, both hide.
        if (currentPosition == 0){
            previousButton.setVisibility(View.GONE);
        }
        else{
            previousButton.setVisibility(View.VISIBLE);
        }
        if (currentPosition == imagePaths.size() - 1){
            nextButton.setVisibility(View.GONE);
        }
        else{
            nextButton.setVisibility(View.VISIBLE);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
                if (i == 0){
                    previousButton.setVisibility(View.GONE);
                }
                else{
                    previousButton.setVisibility(View.VISIBLE);
                }

                if (i == imagePaths.size() - 1){
                    nextButton.setVisibility(View.GONE);
                }
                else{
                    nextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forward arrow is gone on the last page, so this step is not offered there;
                // the back arrow is likewise gone on page 0.
                viewPager.setCurrentItem(currentPosition + 1);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(currentPosition - 1);
            }
        });
    }
}
