/*
 * Pages through a list of strings, creating an ImagePreviewFragment for each position and passing
 * every image click on to the Listener.
 */
package app.ui3;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorvora.android.acmobileandroidzebra.fragment.ImagePreviewFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentStatePagerAdapter implements ImagePreviewFragment.ImageClickListener {

    private ArrayList<String> items = new ArrayList<>();
    private Listener listener;

    public interface Listener {
        void onItemsChanged();
    }

    public FragmentAdapter(FragmentManager supportFragmentManager, ArrayList<String> items, Listener listener) {
        super(supportFragmentManager);
        // Stores the caller's list itself, not a copy, so getCount reflects later changes the
        // caller makes.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onImageClicked() {
        listener.onItemsChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ImagePreviewFragment.createInstance(items.get(position), this);
    }

}
