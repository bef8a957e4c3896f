/*
 * Feeds one ItemFragment per theory string to the lesson's ViewPager. Each fragment receives the
 * page text, its 1-based position, the page total and the lesson number as arguments. Fragment
 * state is handled by FragmentStatePagerAdapter.
 */
package com.lanrinix.spanish300words2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class TheoryPagerAdapter extends FragmentStatePagerAdapter {

    List<String> data;
    int number;

    public TheoryPagerAdapter(FragmentManager fragmentManager, List<String> data, int lessonNumber) {
        super(fragmentManager);
        this.data = data;
        number = lessonNumber;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = new ItemFragment();
        Bundle args = new Bundle();
        args.putString(ItemFragment.ARG_TEXT, data.get(position));
        // Positions are stored from 1, so the first page reads as 1 of getCount().
        args.putInt(ItemFragment.ARG_POSITION, position + 1);
        args.putInt(ItemFragment.ARG_COUNT, getCount());
        args.putInt(ItemFragment.ARG_NUMBER, number);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The pager's page 0 is titled "Item 1".
        return "Item " + (position + 1);
    }

}
