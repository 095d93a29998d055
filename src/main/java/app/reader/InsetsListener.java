/*
 * Forwards window insets to MainActivity.applyInsets for the view and returns them unchanged
 * rather than consumed.
 */
package app.reader;

import android.view.View;
import android.view.WindowInsets;

import kz.sellevex.pdf.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
	@Override
	public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		MainActivity.applyInsets(v, insets);
		return insets;
	}
}
