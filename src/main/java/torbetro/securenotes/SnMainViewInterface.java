/*
 * Callbacks that note fragments use to show, refresh, clear or delete the detail page.
 */
package torbetro.securenotes;

public interface SnMainViewInterface {

    public void SetDetailPage(DetailFragment f);
    public void UpdateNoteTitle(int modtype, String title);
    public void ClearDetailPage();
    public void DeletNote(int id);
}
