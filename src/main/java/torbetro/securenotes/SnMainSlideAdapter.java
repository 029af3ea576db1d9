/*
 * Feeds a pager with two slots: position 0 is always the list fragment given at construction, and
 * position 1 holds a detail fragment only while one is set. SetDetailPage and ClearDetailPage
 * switch the count between 1 and 2 and notify the pager, and getItemPosition tells it which
 * existing fragments to keep.
 */
package torbetro.securenotes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SnMainSlideAdapter extends FragmentStatePagerAdapter {

    SnList mSnList;
    Fragment mSnDetail;
    int mCount = 1;

    public SnMainSlideAdapter(FragmentManager fm, SnList snList) {

        super(fm);
        mSnList = snList;
        mSnDetail = null;

    }

    public void SetDetailPage(Fragment Note) {

        ClearDetailPage();
        mCount = 2;
        mSnDetail = Note;
        notifyDataSetChanged();

    }

    public void ClearDetailPage() {

        mCount = 1;
        mSnDetail = null;
        notifyDataSetChanged();

    }

    @Override
    public Fragment getItem(int i) {

        Fragment detail;

        switch(i) {
            case 0:
                detail = mSnList; break;
            case 1:
                detail = mSnDetail; break;
            default:
                detail = null; break;
        }

        return detail;

    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // Any other fragment, such as a detail that was just replaced or cleared, gets
        // POSITION_NONE, so the pager destroys it on the next notify.
        if ( object == mSnList || object == mSnDetail) {
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }
}
