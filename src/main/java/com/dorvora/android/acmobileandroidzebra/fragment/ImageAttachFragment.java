/*
 * Shows one image loaded from a URL and, when the image is tapped, reports its own position to a
 * listener. newInstance puts the URL and position into the arguments bundle, and onCreate reads
 * them back. The listener is passed through the constructor and held only in a field.
 * onViewCreated loads the image with Glide and attaches the tap handler.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.bumptech.glide.Glide;

public class ImageAttachFragment extends Fragment {
    private String url;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int position = 0;
    private View rootView;
    private ImageView imageView;
    private ImagePositionListener listener;

    public ImageAttachFragment() {
        // Required empty public constructor
    }

    public ImageAttachFragment(ImagePositionListener listener) {
        this.listener = listener;
    }

    /**
     * The keys "URL" and "POSITION" must match the ones read in onCreate.
     */
    public static ImageAttachFragment newInstance(String url, int position, ImagePositionListener listener) {
        ImageAttachFragment fragment = new ImageAttachFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putInt("POSITION", position);
        fragment = new ImageAttachFragment(listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.url = getArguments().getString("URL");
            this.position = getArguments().getInt("POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // この画像には拡大縮小ビューを使用
        rootView = inflater.inflate(R.layout.fragment_image_attach_scale, container, false);
        imageView = rootView.findViewById(R.id.ivAtttach);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view passed in is the rootView inflated above; if no arguments were set, url is
        // null.
        Glide.with(getContext()).load(url).into(imageView);
        // 自分の位置をリスナーに通知する
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The no-argument constructor leaves listener null, and in that case taps are
                // ignored.
                if (listener != null) {
                    listener.onPositionSelected(position);
                }
            }
        });
    }

    public interface ImagePositionListener{
        void onPositionSelected(int position);
    }
}
