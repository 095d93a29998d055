/*
 * Passes a chosen page number to the MainActivity owner, branching on kind. Kinds 0 and 1 both
 * call goToPage. Any other kind sets currentPage directly, saves it in prefs under a key built
 * from documentKey(), rewrites the page label and refreshes the view.
 */
package app.reader;

import java.util.function.IntConsumer;

import app.messages.DialogMessages;
import kz.sellevex.pdf.MainActivity;

public final class PageSeekListener implements IntConsumer {
    public final MainActivity owner;
    public final int kind; // selects the branch taken in accept()

    public PageSeekListener(MainActivity owner, int kind) { this.owner = owner; this.kind = kind; }

    @Override public void accept(int page) {
        switch (kind) {
            case 0:
                owner.goToPage(page);
                return;
            case 1:
                owner.goToPage((owner.usesPageList() ? owner.folderIndex : owner.currentPage) + page);
                return;
            default:
                // Does nothing unless a document is open and no task is pending, so the saved
                // position and the label stay as they were.
                if (owner.session != null && owner.pendingTask == null) {
                    owner.currentPage = page;
                    owner.prefs
                        .edit()
                        .putInt("page:" + owner.documentKey(), owner.currentPage)
                        .apply();
                    // The label is one-based, so currentPage 0 of pageCount 12 is shown with 1 and
                    // 12.
                    owner.pageLabel.setText(DialogMessages.localize(owner, "Страница ") + (owner.currentPage + 1) +
                        DialogMessages.localize(owner, " из ") +
                        owner.pageCount);
                    owner.updateControls();
                }
        }
    }
}
