package com.dorvora.android.acmobileandroidzebra.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;

/**
 * Media controller of the VideoView player. The option and close buttons of the screen are shown
 * and hidden together with it, and dragging its seek bar is reported to a DragPauseListener.
 */
public class ACMediaController extends MediaController {

    /**
     * Start and end of a drag of the seek bar.
     */
    public interface DragPauseListener {
        void onDragStart();

        void onDragEnd();
    }

    private DragPauseListener dragPauseListener;
    private ImageButton optionButton;
    private ImageButton closeButton;
    private boolean dragging;

    public ACMediaController(Context context) {
        super(context);
    }

    public void setOnDragPauseListener(DragPauseListener listener) {
        this.dragPauseListener = listener;
    }

    public void setOptionButton(ImageButton button) {
        this.optionButton = button;
    }

    public void setCloseButton(ImageButton button) {
        this.closeButton = button;
    }

    /**
     * Hooks the drag reports to the seek bar of the controller. The controller builds its views
     * when the video view attaches it, so this is called after that.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindButtons() {
        SeekBar seekBar = findSeekBar(this);
        if (seekBar == null) {
            return;
        }
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragging = true;
                        if (dragPauseListener != null) {
                            dragPauseListener.onDragStart();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging && dragPauseListener != null) {
                            dragPauseListener.onDragEnd();
                        }
                        dragging = false;
                        break;
                    default:
                        break;
                }
                // The seek bar still handles the touch itself.
                return false;
            }
        });
    }

    /**
     * Forgets a drag still in progress, for a newly prepared video.
     */
    public void reset() {
        dragging = false;
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        setButtonsVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        setButtonsVisibility(View.GONE);
    }

    private void setButtonsVisibility(int visibility) {
        if (optionButton != null) {
            optionButton.setVisibility(visibility);
        }
        if (closeButton != null) {
            closeButton.setVisibility(visibility);
        }
    }

    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
