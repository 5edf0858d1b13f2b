/*
 * Builds each page on demand as a text view holding one entry of the array read at construction,
 * adds it to the pager's container and removes it again on destroy. The view itself is the key
 * object returned by instantiateItem, so isViewFromObject is an identity check.
 */
package org.calrovio;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The how-to pages, one per item of the howToPages array.
 */
class HowToPagerAdapter extends PagerAdapter {
    private final Context context;
    private final String[] pages;

    public HowToPagerAdapter(Context context) {
        this.context = context;
        pages = context.getResources().getStringArray(R.array.howToPages);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DTBTextView page = new DTBTextView(context);
        // setPadding takes raw pixels, so this margin does not scale with screen density.
        page.setPadding(48, 48, 48, 48);
        page.setTextSize(20);
        page.set(pages[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
