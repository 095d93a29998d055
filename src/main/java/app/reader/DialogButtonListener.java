/*
 * Turns a dialog button press into an OpdsBrowser screen according to kind. Kinds 0 to 3 show the
 * feed. Kind 4 shows the feed only when one is loaded, and the server list otherwise.
 */
package app.reader;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final OpdsBrowser owner;
    public final int kind;

    public DialogButtonListener(OpdsBrowser owner, int kind) { this.owner = owner; this.kind = kind; }

    @Override public void onClick(DialogInterface d, int i) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                owner.showFeed();
                return;
            case 4:
                if (owner.feed == null) owner.showServers();
                else owner.showFeed();
                return;
            default:
                // Any kind above 4 goes back to the server list.
                owner.showServers();
        }
    }
}
