/*
 * Shows one drawable per guide page in a ViewPager: pages are added by resource id, each page's
 * view is built when the pager asks for it and removed when the pager lets it go, and the view
 * itself serves as the page's key.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * The guide's pages: one picture each, shown whole across the pager.
 */
public class GuidePagerAdapter extends PagerAdapter {
    /**
     * Drawable resource ids in page order; getCount and the positions follow this list.
     */
    private final ArrayList<Integer> pages = new ArrayList<>();
    private final FragmentManager fragmentManager;
    private int containerId;
    private ViewPager viewPager;

    public GuidePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /** The pager the pages are shown in; it gets this adapter. */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
    }

    public void addPage(int drawableId) {
        pages.add(drawableId);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(container.getContext());
        image.setImageResource(pages.get(position));
        // FIT_CENTER keeps the whole picture visible, scaled to fit and centred.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the ImageView itself as the key.
        return view == object;
    }
}
