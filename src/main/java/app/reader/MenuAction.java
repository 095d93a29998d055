/*
 * Runs one reader action chosen by the integer code given at construction, so the same class can
 * be posted as a Runnable for menu items and callbacks. Most codes read or change fields of the
 * shared MainActivity, such as busy, session, pager and prefs, and either act at once or build an
 * AlertDialog whose listener carries its own code to finish the work. Starting a search and saving
 * the scroll position are split into private helpers.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import extractor.TaskRunnable;
import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;
import app.messages.DialogMessages;
import app.markdown.MarkdownPdfUtils;

/** Действия меню и поиска. */
public final class MenuAction implements Runnable {
	private static final String FORMATS = "PDF · DJVU · EPUB · FB2 · FB3 · MOBI · AZW/AZW3\n"
			+ "RTF · DOC/DOCX · XLS/XLSX · PPT/PPTX\n"
			+ "ODT · ODS · ODP · MD/Markdown · TXT\n"
			+ "JPG · PNG · WebP · GIF · BMP · TIFF · SVG\n"
			+ "HEIC/HEIF · AVIF · CBZ/CBR\n"
			+ "HTML · CSV/TSV · LOG · JSON · XML\n"
			+ "YAML · TOML · INI · PHP · JS/TS · PY · SQL · SRT/VTT · Code";

	public final MainActivity activity;
	/**
	 * Selects the branch in run; a code with no case reaches the default branch.
	 */
	public final int action;

	public MenuAction(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (action) {
			// Codes 0 and 1 both toggle the toolbars.
			case 0:
				activity.setBarsVisible(!activity.barsVisible);
				break;
			case 1:
				activity.setBarsVisible(!activity.barsVisible);
				break;
			case 15:
				activity.showMenu();
				break;
			case 14:
				new CatalogSettings(activity).showLicenses();
				break;
			case 13:
				StoreReviewHelper.requestReview(activity);
				break;
			case 12: {
				Context context = activity;
				CatalogSettings settings = new CatalogSettings(context);
				Configuration configuration = context.getResources().getConfiguration();
				// Широкий, но низкий экран: логотип слева от списка форматов.
				boolean wide = configuration.screenWidthDp >= 560 && configuration.screenHeightDp < 520;
				// compact is true when the height is under 600 dp or the font scale is above 1.2:
				// a 640 by 400 dp screen at scale 1.0 is both wide and compact, so it gets a 48 dp
				// logo, 16 dp top padding and 12 sp format text.
				boolean compact = !(configuration.screenHeightDp >= 600 && !(configuration.fontScale > 1.2F));
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				layout.setPadding(settings.toPixels(22), settings.toPixels(compact ? 16 : 24),
						settings.toPixels(22), settings.toPixels(16));
				LinearLayout header = new LinearLayout(context);
				header.setOrientation(LinearLayout.VERTICAL);
				header.setGravity(Gravity.CENTER);
				ImageView logo = new ImageView(context);
				logo.setImageResource(R.drawable.brand_logo);
				MarkdownPdfUtils.applyThemeTint(logo);
				logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				logo.setContentDescription("Example");
				header.addView(logo, new LinearLayout.LayoutParams(settings.toPixels(compact ? 48 : 72),
						settings.toPixels(compact ? 48 : 72)));
				TextView title = settings.createTextView("Example Reader", 22, Color.rgb(30, 35, 32));
				title.setTypeface(null, Typeface.BOLD);
				title.setPadding(0, settings.toPixels(12), 0, settings.toPixels(4));
				header.addView(title);
				String version = "\u2014";
				// Any failure to read the package version leaves the dash in the version line.
				try {
					version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (Exception e) {
					// Версия остаётся прочерком.
				}
				header.addView(settings.createTextView(context.getString(R.string.about_version, version), 13,
						Color.rgb(107, 113, 109)));
				// In wide mode the header gets a fixed 176 dp width and the format list takes the
				// rest through weight 1; otherwise both use the parent's width and wrap their
				// content's height.
				layout.addView(header, new LinearLayout.LayoutParams(wide ? settings.toPixels(176) : LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView formats = settings.createTextView(FORMATS, compact ? 12 : 14, Color.rgb(70, 77, 72));
				formats.setLineSpacing(settings.toPixels(5), 1.0F);
				formats.setPadding(wide ? settings.toPixels(18) : 0, settings.toPixels(wide ? 0 : 18), 0, 0);
				layout.addView(formats, new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, wide ? 1.0F : 0.0F));
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setView(layout)
						.setPositiveButton(R.string.ui_58, null)
						.setNeutralButton(R.string.ui_59, new LicenseDialogListener(settings, 1))
						.create();
				// The dialog is created rather than shown from the builder, so the show listener
				// can be attached before it appears.
				dialog.setOnShowListener(new AboutShowListener(settings, dialog, wide));
				dialog.show();
				break;
			}
			case 3:
				// Bars hide only when a page is shown, nothing is loading, rendering or busy, a
				// fixed-layout page has been scrolled (continuousProgress above 0), the window has focus
				// and touch exploration is off, so screen-reader users keep the bars.
				if (activity.session != null && !activity.busy && !activity.loading && !activity.opening
						&& (!activity.isFixedLayout() || activity.pageView.continuousProgress > 0)
						&& activity.hasWindowFocus() && !((AccessibilityManager)activity.getSystemService(
		Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled()) {
					activity.setBarsVisible(false);
				}
				break;
			case 19:
				// The OPDS browser is built once and reused on later calls.
				if (activity.opdsBrowser == null) {
					activity.opdsBrowser = new OpdsBrowser(activity, new OpenResultConsumer(activity, 1));
				}
				activity.opdsBrowser.showServers();
				break;
			case 5:
				saveScrollPosition();
				break;
			case 20:
				activity.showPageJump();
				break;
			case 16:
				if (!activity.busy) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.reader_image_folder)
							.setMessage(R.string.reader_image_folder_hint)
							.setPositiveButton(R.string.reader_choose_folder, new ActionDialogListener(activity, 2))
							.setNegativeButton(activity.getString(R.string.ui_23), null)
							.show();
				}
				break;
			case 2:
				// returnPending is cleared before jumping back to returnPage.
				activity.returnPending = false;
				activity.goToPage(activity.returnPage);
				break;
			case 17:
				activity.setFullscreen(true);
				break;
			case 18:
				activity.setFullscreen(false);
				break;
			case 10: {
				String[] themes = new String[3];
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.reader_theme);
				themes[0] = activity.getString(R.string.reader_system_theme);
				themes[1] = activity.getString(R.string.reader_light);
				themes[2] = activity.getString(R.string.reader_dark);
				builder.setSingleChoiceItems(themes, MarkdownPdfUtils.getThemeMode(activity), new ActionDialogListener(activity, 3))
						.setNegativeButton(activity.getString(R.string.ui_23), null)
						.show();
				break;
			}
			case 8: {
				String[] presets = new String[4];
				presets[0] = activity.getString(R.string.ui_48);
				presets[1] = activity.getString(R.string.ui_49);
				presets[2] = activity.getString(R.string.ui_50);
				presets[3] = activity.getString(R.string.ui_51);
				// The sizes pair with the presets by index and are handed to ReaderMenuListener
				// together.
				int[] sizes = {90, 110, 140, 180};
				new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.ui_4))
						.setItems(presets, new ReaderMenuListener(activity, sizes, 0))
						.setNegativeButton(activity.getString(R.string.ui_23), null)
						.show();
				break;
			}
			case 9: {
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(activity.dp(20), 0, activity.dp(20), 0);
				layout.addView(activity.createTextView(activity.getString(R.string.reader_line_spacing), 16));
				SeekBar lineSpacing = new SeekBar(activity);
				lineSpacing.setMax(100);
				// The stored line spacing is shifted by 120, so the 0 to 100 bar covers 120 to 220
				// and the default 165 shows as 45.
				lineSpacing.setProgress(activity.prefs.getInt("lineSpacing", 165) - 120);
				layout.addView(lineSpacing);
				layout.addView(activity.createTextView(activity.getString(R.string.reader_margins), 16));
				SeekBar margins = new SeekBar(activity);
				margins.setMax(40);
				// Margins are shifted by 8, so the 0 to 40 bar covers 8 to 48 and the default 20
				// shows as 12.
				margins.setProgress(activity.prefs.getInt("readerMargin", 20) - 8);
				layout.addView(margins);
				layout.addView(activity.createTextView(activity.getString(R.string.reader_alignment), 16));
				RadioGroup alignment = new RadioGroup(activity);
				RadioButton justify = new RadioButton(activity);
				// Generated ids let RadioGroup.check select a button by id below.
				justify.setId(View.generateViewId());
				justify.setText(R.string.reader_justify);
				alignment.addView(justify);
				RadioButton alignLeft = new RadioButton(activity);
				alignLeft.setId(View.generateViewId());
				alignLeft.setText(R.string.reader_align_left);
				alignment.addView(alignLeft);
				alignment.check(activity.prefs.getBoolean("textJustify", true) ? justify.getId() : alignLeft.getId());
				layout.addView(alignment);
				CheckBox hyphenate = new CheckBox(activity);
				hyphenate.setText(R.string.reader_hyphenate);
				hyphenate.setChecked(activity.prefs.getBoolean("textHyphenate", true));
				layout.addView(hyphenate);
				ScrollView scroll = new ScrollView(activity);
				scroll.addView(layout);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.reader_spacing)
						.setView(scroll)
						.setPositiveButton(R.string.reader_apply,
								new SpacingApplyListener(activity, lineSpacing, margins, alignment, justify, hyphenate))
						.setNegativeButton(activity.getString(R.string.ui_23), null)
						.show();
				break;
			}
			case 7:
				activity.reloadChapters();
				break;
			case 6:
				// busy is cleared and the view redrawn before the status message is set.
				activity.busy = false;
				activity.updateControls();
				activity.statusView.setText(DialogMessages.localize(activity,
						"\u041a\u043e\u043f\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430 \u0432 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u043f\u0430\u043f\u043a\u0443"));
				break;
			case 21:
				beginSearch();
				break;
			case 4:
				// The session is closed and cleared, so later actions that test session see no
				// open document.
				if (activity.session != null) {
					activity.session.close();
					activity.session = null;
				}
				break;
			case 22:
				if (!activity.busy && !activity.tocEntries.isEmpty()) {
					int count = activity.tocEntries.size();
					String[] labels = new String[count];
					for (int i = 0; i < count; i++) {
						TocEntry entry = (TocEntry)activity.tocEntries.get(i);
						// Four spaces per depth level, capped at 8 levels, and the page shown
						// one-based: depth 2 with page index 4 gives eight spaces, the title, then
						// the separator and 5.
						String prefix = String.join("",
								Collections.nCopies(Math.min(entry.depth, 8), "    "));
						labels[i] = prefix + entry.title + "  ·  " + (entry.page + 1);
					}
					new AlertDialog.Builder(activity)
							.setTitle(R.string.toc)
							.setItems(labels, new ActionDialogListener(activity, 1))
							.setNegativeButton(activity.getString(R.string.ui_18), null)
							.show();
				}
				break;
			case 23:
				if (activity.session != null && !activity.busy) {
					String[] modes = {activity.getString(R.string.reader_document),
							activity.getString(R.string.reader_source)};
					new AlertDialog.Builder(activity)
							.setTitle(R.string.reader_view_mode)
							.setSingleChoiceItems(modes, activity.sourceView ? 1 : 0,
									new ActionDialogListener(activity, 5))
							.setNegativeButton(R.string.ui_18, null)
							.show();
				}
				break;
			case 11:
				String tapHint = activity.getString(R.string.reader_tap_navigation_hint);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.reader_tap_navigation)
						.setMultiChoiceItems(new String[]{tapHint},
								new boolean[]{activity.getSharedPreferences("reader",
			Context.MODE_PRIVATE).getBoolean("tapNavigation", true)},
								new TapNavListener(activity))
						.setPositiveButton(R.string.ui_18, null)
						.show();
				break;
			default:
				activity.lock.getClass();
		}
	}

	/**
	 * The third argument is ignored and action is fixed at 24, which run sends to the default
	 * branch.
	 */
	public MenuAction(MainActivity activity, int action, long ignored) {
		this.action = 24;
		this.activity = activity;
	}

	private void saveScrollPosition() {
		if (!activity.destroyed && activity.book != null && activity.session != null
				&& !activity.sectionLoading) {
			// Compared before currentPage is overwritten; in the other order the change would
			// never be seen.
			boolean chapterChanged = activity.currentPage != activity.webView.sectionIndex;
			activity.currentPage = activity.webView.sectionIndex;
			// Page and scroll fraction are saved with apply, which writes asynchronously.
			activity.prefs.edit().putInt("page:" + activity.documentKey(), activity.currentPage)
					.putFloat(activity.scrollKey(), activity.webView.sectionProgress).apply();
			// Fixed-layout documents relayout on every save; reflowable ones update the status
			// line and redraw only when the section changed, using currentPage as the index into
			// sections.
			if (activity.isFixedLayout()) {
				activity.relayout();
			} else if (chapterChanged) {
				activity.statusView.setText(activity.getString(R.string.ui_35) + (activity.currentPage + 1)
						+ activity.getString(R.string.ui_36) + activity.documentTitle + " · "
						+ activity.book.sections.get(activity.currentPage).title);
				activity.updateControls();
			}
		}
	}

	private void beginSearch() {
		DocumentSession session = activity.session;
		if (session != null && !activity.busy) {
			// Without a text layer the user gets a message and busy is never set.
			if (!session.hasTextLayer()) {
				new AlertDialog.Builder(activity)
						.setMessage(R.string.reader_search_unavailable)
						.setPositiveButton(activity.getString(R.string.ui_58), null)
						.show();
				return;
			}
			// busy is set and redrawn before the dialog, so actions guarded by busy are refused
			// while the search runs.
			activity.busy = true;
			activity.updateControls();
			// One flag is stored on the activity, set by the dialog's cancel listener and passed
			// to the task, so all of them see a cancellation.
			AtomicBoolean cancelled = new AtomicBoolean();
			activity.searchCancelled = cancelled;
			ProgressDialog dialog = new ProgressDialog(activity);
			activity.progressDialog = dialog;
			dialog.setMessage(activity.getString(R.string.reader_searching));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new CancelFlagListener(cancelled, 1));
			dialog.show();
			activity.executor.execute(new TaskRunnable(activity, session, cancelled, dialog, 1));
		}
	}
}
