/*
 * Connects the page seek bar to the activity. While the user drags, the page label follows the
 * thumb and a preview is requested at most once per 100ms; releasing the thumb jumps to the chosen
 * page and restarts the controls' hide timer.
 */
package app.reader;

import android.widget.SeekBar;

import kz.sellevex.pdf.MainActivity;

public final class PageSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public PageSeekBarListener(MainActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            MainActivity ctx = this.activity;
            ctx.seekPage = progress;
            // The label shows a 1-based page over a total taken from the page list, then paged
            // content, then totalPages; progress 4 of 120 reads "5 / 120".
            ctx.pageLabel.setText((progress + 1) + " / " + (
                    ctx.usesPageList() ? ctx.folderEntries.size() : (ctx.hasSession() ? ctx.session.pageCount : ctx.pageCount)));
            // previewPending debounces previews: only the first change in a burst posts
            // previewRunnable.
            if (!ctx.previewPending) {
                ctx.previewPending = true;
                ctx.handler.postDelayed(ctx.previewRunnable, 100L);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        MainActivity ctx = this.activity;
        ctx.seeking = true;
        // The controls are kept visible while the thumb is held.
        ctx.handler.removeCallbacks(ctx.hideControlsRunnable);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        MainActivity ctx = this.activity;
        ctx.seeking = false;
        ctx.previewPending = false;
        // Drops a queued preview so it cannot run after the real page jump.
        ctx.handler.removeCallbacks(ctx.previewRunnable);
        ctx.goToPage(bar.getProgress());
        ctx.scheduleHideControls();
    }
}
