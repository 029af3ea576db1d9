/*
 * Robolectric tests under the "large" qualifier check that the note list and the detail pane share
 * one screen, so no pager is created. Picking a row fills the detail container, and deleting that
 * note or pressing back empties it. Only a second back press, with the pane already empty,
 * finishes the activity. A recreated activity must still hold a single list fragment.
 */
package torbetro.securenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import torbetro.securenotes.data.NotePlain;

/** On a large screen the list and the detail stand side by side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletTest extends AppDriver {

    @Test
    public void detailOpensBesideTheListAndDeleteAndBackClearIt() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "one"), titled(new NotePlain(), "two"));
        startOpened();
        ViewGroup pane = (ViewGroup) main.findViewById(R.id.note_detail_fragment);
        // The pager belongs only to the narrow layout, so its absence shows the two-pane layout
        // was inflated.
        assertNull(main.findViewById(R.id.pager));

        clickRow(1);
        assertEquals("two", shown(R.id.title));
        clickView(R.id.button_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the delete both empties the detail pane and removes the note, leaving only
        // "one" in the list.
        assertEquals(0, pane.getChildCount());
        assertEquals(Arrays.asList("one"), titles());

        clickRow(0);
        assertEquals(1, pane.getChildCount());
        // The first back press closes the detail instead of the activity.
        main.onBackPressed();
        // Pending main-looper work runs here so the fragment removal is applied before the pane is
        // counted.
        idle();
        assertEquals(0, pane.getChildCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRecreatedScreenHoldsOneListBesideTheDetail() throws Exception {
        seed(PASSWORD, titled(new NotePlain(), "one"));
        startOpened();
        recreate();
        // Recreation must not stack a restored list fragment on top of a new one, so the container
        // holds exactly one child.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.note_list_fragment)).getChildCount());
        clickRow(0);
        assertEquals("one", shown(R.id.title));
    }
}
