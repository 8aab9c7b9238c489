/*
 * Displays an image loaded from a URL argument in a zoomable PhotoView and forwards taps on it to
 * an ImageClickListener. createInstance builds the fragment with the listener, puts the URL under
 * "URL" and records the fragment in the static currentInstance. onCreateView inflates the layout,
 * and onViewCreated then loads the image through Glide and installs the click handler.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.github.chrisbanes.photoview.PhotoView;

public class ImagePreviewFragment extends Fragment {
    /**
     * Replaced on every createInstance call, so it refers to the most recently created preview.
     */
    public static ImagePreviewFragment currentInstance;

    private PhotoView photoView;
    /**
     * Only the one-argument constructor sets it; a fragment recreated by the framework has no
     * listener, and taps on it are then ignored.
     */
    private ImageClickListener listener;
    private View rootView;

    public ImagePreviewFragment() {
    }

    public ImagePreviewFragment(ImageClickListener listener) {
        this.listener = listener;
    }

    public static ImagePreviewFragment createInstance(String url, ImageClickListener listener) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        ImagePreviewFragment.currentInstance = new ImagePreviewFragment(listener);
        Bundle args = new Bundle();
        args.putString("URL", url);
        ImagePreviewFragment.currentInstance.setArguments(args);
        return ImagePreviewFragment.currentInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_attach, container, false);

        photoView = rootView.findViewById(R.id.ivAttach);

        return rootView;
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1) {
        super.onViewCreated(arg0, arg1);
        // Without arguments no image is loaded, but the click handler is still attached.
        if (null != getArguments()) {
            String url = getArguments().getString("URL");

            try {
                // Exceptions thrown while starting the load are logged, and the view is left
                // without an image.
                com.bumptech.glide.Glide
                        .with(rootView.getContext())
                        .load(url)
                        .into(photoView);
            } catch (Exception e) {
                AppLog.errorTagged(ImagePreviewFragment.class, e.getMessage());
            }
        }

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImagePreviewFragment.this.listener != null) {
                    ImagePreviewFragment.this.listener.onImageClicked();
                }
            }
        });
    }

    public interface ImageClickListener {
        void onImageClicked();
    }
}
