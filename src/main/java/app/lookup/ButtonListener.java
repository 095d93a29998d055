/*
 * The placeholder click action BookListAdapter gives each row's action button when it builds the
 * row; it does nothing, since the adapter sets the button's real click listener on every bind.
 */
package app.lookup;

public final class ButtonListener implements Runnable {
    public ButtonListener(final int kind) {
    }

    @Override
    public void run() {
    }
}
