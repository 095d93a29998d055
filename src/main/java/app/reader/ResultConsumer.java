/*
 * Receives OPDS browser results, with the kind chosen at construction. Kind 0 takes a FileRef,
 * dismisses the browser's dialog if one is shown, clears loadTask and passes the file to the
 * browser's listener. Any other kind loads the given URL as a feed with the flag set to true.
 */
package app.reader;

import android.app.Dialog;

import java.net.URL;
import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

    public final int kind;

    public final OpdsBrowser owner;

    public ResultConsumer(OpdsBrowser owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                FileRef fileRef = (FileRef) obj;
                OpdsBrowser opdsBrowser = this.owner;
                Dialog dialog = opdsBrowser.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                opdsBrowser.loadTask = null;
                opdsBrowser.listener.accept(fileRef);
                break;
            default:
                this.owner.loadFeed((URL) obj, true);
                break;
        }
    }
}
