/*
 * Shows a paged how-to guide with previous and next buttons and an "n/total" page counter. The
 * selected page is stored under the HowToPageNo preference, so reopening the guide resumes where
 * the user left it.
 */
package org.calrovio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class TurkishHowTo extends DTBCompatActivity implements ViewPager.OnPageChangeListener{

    HowToPagerAdapter pagerAdapter;
    ViewPager pager;
    DTBTextView pageNoText;

    public void nextClicked(View view) {
        // arrowScroll moves one page in the given direction, the same as a swipe.
        pager.arrowScroll(View.FOCUS_RIGHT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DTBApplication.applyTheme(this);
        setContentView(R.layout.howto);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);

        getSupportActionBar().setTitle(getString(R.string.howToTitle));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pager = findViewById(R.id.viewpager);
        pageNoText = findViewById(R.id.tvPageNo);
        pagerAdapter = new HowToPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        SharedPreferences prefs = DTBApplication.prefs;
        int howToPageNo = prefs.getInt("HowToPageNo", 0);
        // The stored page is restored, and ViewPager clamps an index past the last page.
        pager.setCurrentItem(howToPageNo);

        // The counter is set directly here because selecting the start page may not call
        // onPageSelected. Pages count from 1 on screen, so stored page 0 of 5 shows "1/5".
        pageNoText.set((pager.getCurrentItem()+1) + "/" + pagerAdapter.getCount());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pageNo) {
        pageNoText.set((pageNo+1) + "/" + pagerAdapter.getCount());
        SharedPreferences prefs = DTBApplication.prefs;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // apply writes the page in the background, so a page change never waits on storage.
        prefsEditor.putInt("HowToPageNo", pageNo);
        prefsEditor.apply();
    }

    public void prevClicked(View view) {
        pager.arrowScroll(View.FOCUS_LEFT);
    }

}
