/*
 * One row of an OPDS list dialog: title, summary, an optional cover URL, the row icon, the action
 * run on a tap, and an optional second action shown as an icon button (actionIconRes is its icon,
 * actionDescription its description, onAction the action; null hides the button).
 */
package app.reader;

public final class MenuEntry {
	public final String title, summary, coverUrl;
	public final int iconRes;
	public final Runnable onSelect;
	public final int actionIconRes;
	public final String actionDescription;
	public final Runnable onAction;

	public MenuEntry(String title, String summary, String coverUrl, int iconRes, Runnable onSelect, int actionIconRes, String actionDescription,
			Runnable onAction) {
		this.title = title; this.summary = summary; this.coverUrl = coverUrl;
		this.iconRes = iconRes;
		this.onSelect = onSelect;
		this.actionIconRes = actionIconRes;
		this.actionDescription = actionDescription;
		this.onAction = onAction;
	}
}
