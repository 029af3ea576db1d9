/*
 * Main screen for the side-by-side layout: the note list sits in one container and the open note's
 * fragment sits in another, both managed through the activity's fragment manager.
 * mSnDetailFragment tracks the detail fragment last shown and decides whether a new one is added
 * or replaces it. ClearDetailPage removes the fragment but keeps the reference. DeletNote and
 * onBackPressed also set the reference to null, and back press finishes the activity only when no
 * detail is tracked.
 */
package torbetro.securenotes;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SnMainViewTablet extends SnMainView {

    private SnList mSnListFragment;
    private DetailFragment mSnDetailFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.main_tablet, container, false);

        mSnListFragment = new SnList();
        mSnListFragment.SetMainInterface(this);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.note_list_fragment, mSnListFragment);
        fragmentTransaction.commit();

        return view;

    }

    public void SetDetailPage(DetailFragment fragment) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // The first detail is added to the empty container; later ones replace whatever it holds.
        if( mSnDetailFragment == null) {
            fragmentTransaction.add(R.id.note_detail_fragment, fragment);
        } else {
            fragmentTransaction.replace(R.id.note_detail_fragment, fragment);
        }

        mSnDetailFragment = fragment;

        fragmentTransaction.commit();

    }


    public void UpdateNoteTitle(int modtype, String title) {
        mSnListFragment.DisplayNotes();
    }

    public void ClearDetailPage() {

        if( mSnDetailFragment != null) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(mSnDetailFragment);
            fragmentTransaction.commit();

        }
    }

    public void DeletNote(int id) {

        ClearDetailPage();
        mSnDetailFragment = null;
        mSnListFragment.DisplayNotes();

    }

    @Override
    public void onBackPressed() {
        // Example: with a note open, the first back press closes the note and the second finishes
        // the activity.
        if( mSnDetailFragment != null) {
            ClearDetailPage();
            mSnDetailFragment = null;
        } else {
            getActivity().finish();
        }
    }
}
