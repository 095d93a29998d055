/*
 * Dialog click handler whose kind picks the action. Kind 0 changes text zoom and brings back the
 * reading position. Kind 1 opens a link externally, kind 2 jumps to a saved position, and any
 * other kind deletes a file and refreshes the library.
 */
package app.reader;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import kz.sellevex.pdf.MainActivity;
import app.messages.DialogMessages;

public final class ReaderMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public ReaderMenuListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
            MainActivity owner = activity;
            int[] values = (int[]) payload;
            owner.saveState();
            // The progress is read back right after it is saved, so the position from before the
            // zoom is kept and can be put back later.
            float progress = owner.prefs.getFloat(owner.scrollKey(), 0);
            owner.zoomChanged = true;
            owner.textZoom = values[which];
            owner.prefs.edit().putInt("zoom", owner.textZoom).apply();
            owner.webView.getSettings().setTextZoom(owner.textZoom);
            if (!owner.destroyed) {
                int token = owner.loadToken;
                // The delay lets the new zoom lay out first. The token lets the restore task see
                // whether a newer scroll request has come in since.
                owner.webView.postDelayed(new RestoreScrollTask(owner, token, progress), 100);
            }
            return;
        }
        case 1: {
            MainActivity owner = activity;
            LinkTarget target = (LinkTarget) payload;
            owner.getClass();
            try {
                // Failure to find a handler app is caught and reported as a message instead of
                // crashing.
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target.url)));
            } catch (ActivityNotFoundException e) {
                owner.showMessage(DialogMessages.localize(owner, "Нет приложения для открытия ссылки."));
            }
            return;
        }
        case 2: {
            MainActivity owner = activity;
            ScrollPosition position = (ScrollPosition) payload;
            owner.saveState();
            // Writes the target offset and continuous flag under the keys for that page, so
            // openPage finds them when it restores the scroll.
            owner.prefs.edit().putFloat("scroll-v2:" + owner.documentKey() + ":" + position.page,
                    position.scrollOffset)
                .putBoolean("continuous:" + owner.currentFile.getName() + ":" + position.page,
                    position.continuous).apply();
            owner.openPage(position.page, true);
            return;
        }
        default: {
            MainActivity owner = activity;
            File file = (File) payload;
            owner.getClass();
            // The library is refreshed only when the delete succeeds; otherwise a message is
            // shown.
            if (!file.delete())
                owner.showMessage(DialogMessages.localize(owner, "Не удалось удалить копию."));
            else owner.refreshLibrary(true);
            return;
        }
        }
    }
}
