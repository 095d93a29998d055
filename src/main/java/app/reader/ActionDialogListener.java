/*
 * Handles item clicks for several MainActivity choice dialogs. The action code given at
 * construction decides what the clicked index means: a selection, a table-of-contents entry, a
 * folder picker, a display mode, a theme, or a secondary-mode toggle that reopens the current
 * document in the background.
 */
package app.reader;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import app.messages.DialogMessages;
import app.markdown.MarkdownPdfUtils;
import kz.sellevex.pdf.MainActivity;

public final class ActionDialogListener implements DialogInterface.OnClickListener {

  public final int              action;
  public final MainActivity activity;

  public ActionDialogListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    switch (action) {
      case 0:
        dialog.dismiss();
        activity.applySelection(which);
        break;
      case 1:
        // The clicked index selects from activity.tocEntries. The link gets an all-zero rectangle,
        // so only the entry's destination matters.
        activity.openLink(new LinkTarget(0.0f, 0.0f, 0.0f, 0.0f, ((TocEntry) activity.tocEntries.get(which)).page, null));
        break;
      case 5: {
        dialog.dismiss();
        // Item 1 means on and any other index means off. Nothing happens when the choice already
        // matches the current mode.
        boolean enabled = which == 1;
        if (enabled != activity.sourceView) {
          // State is saved and loading is raised before the reopen task is queued on the
          // activity's executor.
          activity.saveState();
          File file = activity.currentFile;
          String title = activity.documentTitle;
          String type = activity.documentType;
          activity.loading = true;
          activity.showProgress();
          activity.executor.execute(new BackgroundTask(activity, file, type, enabled, title));
        }
        break;
      }
      case 2:
        try {
          activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 12);
        } catch (ActivityNotFoundException e) {
          activity.showMessage(DialogMessages.localize(activity,
              "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0444\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440."));
        }
        break;
      case 4:
        dialog.dismiss();
        activity.applyMode(which, false);
        break;
      case 3:
        dialog.dismiss();
        // Only a different theme is stored. saveState runs first, then recreate() rebuilds the
        // activity so the new theme takes effect.
        if (MarkdownPdfUtils.getThemeMode(activity) != which) {
          activity.saveState();
          activity.prefs.edit().putInt("themeMode", which).apply();
          activity.recreate();
        }
        break;
      default:
        // Every action code not handled above ends here.
        activity.refreshLibrary(true);
    }
  }
}
