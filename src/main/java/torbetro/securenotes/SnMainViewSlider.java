/*
 * Main screen for the paged layout: a ViewPager shows the note list on page 0 and, once a note is
 * opened, its detail fragment on page 1. onCreateView must run first, because it builds the list
 * fragment and the adapter that every other method uses. The page-change listener records the
 * visible page, so back navigation returns from the detail page to the list before it finishes the
 * activity.
 */
package torbetro.securenotes;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SnMainViewSlider extends SnMainView {

    private ViewPager mPager;
    private SnMainSlideAdapter mPagerAdapter;
    private SnList mSnListFragment;

    private int mCurrentPage = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            super.onCreateView(inflater, container, savedInstanceState);

            view = inflater.inflate(R.layout.main_slide, container, false);

            mPager = (ViewPager) view.findViewById(R.id.pager);

            mSnListFragment = new SnList();
            mPagerAdapter = new SnMainSlideAdapter(getActivity().getSupportFragmentManager(), mSnListFragment);

            mSnListFragment.SetMainInterface(this);
            mPager.setAdapter(mPagerAdapter);

            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    mCurrentPage = position;
                }
            });

            return view;
    }

    public void SetDetailPage(DetailFragment f) {

        mPagerAdapter.SetDetailPage(f);
        mSnListFragment.SetMainInterface(this);
        mPager.setCurrentItem(1);

    }

    public void UpdateNoteTitle(int modtype, String title) {

        mSnListFragment.DisplayNotes();

    }

    public void ClearDetailPage() {

        // Moves to the list page before the adapter drops page 1, so the pager is not left on a
        // page that no longer exists.
        mPager.setCurrentItem(0);
        mPagerAdapter.ClearDetailPage();

    }

    public void DeletNote(int id) {

        mPager.setCurrentItem(0);
        mPagerAdapter.ClearDetailPage();
        mSnListFragment.DisplayNotes();

    }

    @Override
    public void onBackPressed() {
        if(mCurrentPage > 0) {
            mPager.setCurrentItem(0);
        } else {
            getActivity().finish();
        }
    }
}
