/*
 * Maps tab positions 0, 1 and 2 to the image, video and saved-files fragments, with the tab count
 * supplied by the caller.
 */
package com.belvifen.whatsappstatuts.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belvifen.whatsappstatuts.Fragments.ImageFragment;
import com.belvifen.whatsappstatuts.Fragments.SavedFilesFragment;
import com.belvifen.whatsappstatuts.Fragments.VideoFragment;

public class PageAdapter extends FragmentPagerAdapter {
    private final int numTabs;

    public PageAdapter(FragmentManager fm, int numberoftabs) {
        // With this behavior only the visible fragment reaches the resumed state; the others stop
        // at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        numTabs = numberoftabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new ImageFragment();
            case 1: return new VideoFragment();
            case 2: return new SavedFilesFragment();
            // Any other position, such as 3 when the count is 4, gets another image fragment.
            default: return new ImageFragment();
        }
    }

    @Override
    public int getCount() { return numTabs; }
}
