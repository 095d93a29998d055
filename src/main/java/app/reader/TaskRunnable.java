/*
 * Runs one of several reader jobs, chosen by kind, with target and payload cast to whatever that
 * job expects. Kind 0 copies a content URI into the app's documents folder while hashing it, and
 * kind 4 checks and hashes an already downloaded file. Both then store the file under its SHA-256
 * name, open it and hand the session to the activity. Kind 1 turns a failure into a message and an
 * optional retry button, kinds 2 and 3 run deferred work or end a progress dialog, and any other
 * kind passes a tapped link from a page view to its listener.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import app.messages.DialogMessages;
import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class TaskRunnable implements Runnable {

    /**
     * Values 0 to 4 select the activity jobs; every other value falls through to the page-view
     * link branch.
     */
    public final int kind;

    /**
     * Cast to MainActivity for kinds 0 to 4 and to PdfPageView otherwise, so a mismatched kind
     * fails with ClassCastException inside run.
     */
    public final KeyEvent.Callback target;

    /**
     * By kind the payload is a Uri, Throwable, Runnable, ProgressDialog or FileRef, and a
     * LinkTarget for the default branch.
     */
    public final Object payload;

    public TaskRunnable(int kind, KeyEvent.Callback target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Uri uri = (Uri) this.payload;
                // Both are declared outside the try so the finally block can close a session the
                // activity never took and always remove the temporary copy.
                DocumentSession session = null;
                File tempFile = null;
                try {
                    // The last path segment, or "document" when there is none, is only a fallback;
                    // a non-null display name from the provider replaces it.
                    String name = uri.getLastPathSegment();
                    if (name == null) {
                        name = "document";
                    }
                    // A null cursor or an empty or null first row keeps the fallback name;
                    // try-with-resources closes the cursor either way.
                    try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                            name = cursor.getString(0);
                        }
                    }
                    File dir = new File(activity.getFilesDir(), "documents");
                    // Failing to create the folder matters only when it does not exist yet.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException(DialogMessages.localize(activity, "Не удалось создать папку."));
                    }
                    // Copying to a temporary file first keeps a partial copy from ever appearing
                    // under the final hashed name.
                    tempFile = File.createTempFile("import-", ".tmp", dir);
                    // The digest is updated in the same loop as the copy, so the source stream is
                    // read only once.
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = activity.getContentResolver().openInputStream(uri);
                         OutputStream output = new FileOutputStream(tempFile)) {
                        // openInputStream can return null, which is reported as a lack of access
                        // before any byte is copied.
                        if (input == null) {
                            throw new IOException(DialogMessages.localize(activity, "Нет доступа к файлу."));
                        }
                        byte[] buffer = new byte[65536];
                        long total = 0;
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // Checked after each read, so cancelling drops the chunk that was just
                            // read and ends the import through the catch block.
                            if (activity.cancelled) {
                                throw new IOException(DialogMessages.localize(activity, "Открытие отменено."));
                            }
                            total += read;
                            // 536870912 is 512 × 1024 × 1024; the check comes before the write, so
                            // a source of 512 MiB plus one byte fails on its last chunk without
                            // that chunk reaching the file.
                            if (total > 536870912) {
                                throw new IOException(DialogMessages.localize(activity, "Размер файла превышает 512 МБ."));
                            }
                            output.write(buffer, 0, read);
                            messageDigest.update(buffer, 0, read);
                        }
                    }
                    String extension = FileNameUtil.detectExtension(tempFile, name);
                    // the stored copy is named after the SHA-256 of its content
                    StringBuilder hex = new StringBuilder();
                    for (byte b : messageDigest.digest()) {
                        // The mask makes each signed byte 0 to 255, so -1 becomes "ff" and not
                        // "ffffffff"; 32 bytes give a 64-character name, and identical content
                        // always maps to the same file.
                        hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
                    }
                    File documentFile = new File(dir, hex + "." + extension);
                    session = (DocumentSession) DialogMessages.moveAndOpen(tempFile, documentFile, new DocumentOpener(activity, extension, 0));
                    activity.showDocument(session, documentFile, FileNameUtil.displayName(name, extension), extension);
                    // the activity owns the session from here on
                    session = null;
                } catch (Exception | OutOfMemoryError e) {
                    activity.showError(e);
                } finally {
                    if (session != null) {
                        session.close();
                    }
                    // The temporary path is deleted whether the import succeeded or not, and the
                    // result of delete is ignored.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                Throwable error = (Throwable) this.payload;
                // An existing retryAction takes precedence; if none is set but an open was
                // running, a retry for openingIndex is built.
                Runnable runnable = activity.retryAction;
                int index = activity.openingIndex;
                if (runnable == null && activity.opening) {
                    runnable = new ActivityCallRunnable(activity, index);
                }
                // Cleared here so a later error cannot offer the same retry again.
                activity.retryAction = null;
                ErrorHandler errorHandler = activity.errorHandler;
                // The handler runs at most once and is then dropped.
                if (errorHandler != null) {
                    errorHandler.run();
                    activity.errorHandler = null;
                }
                // Busy, opening and pending positions are reset before refreshState and
                // updateControls so the controls show the idle reader.
                activity.busy = false;
                activity.opening = false;
                activity.pendingPage = -1;
                activity.pendingPosition = -1;
                activity.refreshState();
                activity.updateControls();
                int messageId;
                // walks the cause chain until one of them matches a known kind of failure
                while (true) {
                    // Reaching null means neither the error nor any of its causes matched. For
                    // example, IOException("x") with a SecurityException cause fails every test on
                    // "x", moves to the cause and ends with the access message.
                    if (error == null) {
                        messageId = R.string.reader_error_invalid;
                        break;
                    }
                    if (error instanceof OutOfMemoryError) {
                        messageId = R.string.reader_error_memory;
                        break;
                    }
                    if (error instanceof SecurityException || error instanceof FileNotFoundException) {
                        messageId = R.string.reader_error_access;
                        break;
                    }
                    // String.valueOf turns a null message into "null", and Locale.ROOT keeps case
                    // folding independent of the device language.
                    String lowerCase = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
                    if (lowerCase.contains("android 7") || lowerCase.contains("api 24")) {
                        messageId = R.string.reader_error_platform;
                        break;
                    }
                    // Locked-file words are checked before size words, so a message containing
                    // both reports the locked file.
                    if (lowerCase.contains("drm") || lowerCase.contains("password") || lowerCase.contains("encrypted") || lowerCase.contains("парол") || lowerCase.contains("зашифр")) {
                        messageId = R.string.reader_error_locked;
                        break;
                    }
                    // "512" and the Russian word for exceeds match the size-limit message that
                    // kind 0 throws.
                    if (lowerCase.contains("too large") || lowerCase.contains("too many") || lowerCase.contains("512") || lowerCase.contains("limit") || lowerCase.contains("слишком") || lowerCase.contains("превышает")) {
                        messageId = R.string.reader_error_large;
                        break;
                    }
                    error = error.getCause();
                }
                String message = activity.getString(messageId);
                activity.statusText.setText(message);
                // The negative button has no listener, so it only closes the dialog.
                AlertDialog.Builder negativeButton = new AlertDialog.Builder(activity).setTitle("Leafbook").setMessage(message).setNegativeButton(activity.getString(R.string.ui_58), null);
                if (runnable != null) {
                    // The retry button runs the runnable through DialogClickListener kind 0.
                    negativeButton.setPositiveButton(R.string.reader_retry, new DialogClickListener(runnable, 0));
                }
                negativeButton.show();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                Runnable runnable = (Runnable) this.payload;
                // Deferred work is skipped entirely once the activity has been cancelled.
                if (!activity.cancelled) {
                    runnable.run();
                }
                return;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) this.target;
                ProgressDialog progressDialog = (ProgressDialog) this.payload;
                progressDialog.dismiss();
                mainActivity.busy = false;
                mainActivity.refreshState();
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                FileRef fileRef = (FileRef) this.payload;
                DocumentSession session = null;
                try {
                    // The detected extension must equal fileRef.name; the only mismatch allowed is
                    // a detected "jpg" with a name of "jpeg".
                    String extension = FileNameUtil.detectExtension(fileRef.file, fileRef.mimeType);
                    if (!extension.equals(fileRef.name)) {
                        if (!extension.equals("jpg") || !fileRef.name.equals("jpeg")) {
                            throw new IOException(activity.getString(R.string.opds_bad_file));
                        }
                    }
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    // The file is already on disk here, so it is hashed in its own pass with the
                    // same cancel check as kind 0.
                    try (InputStream input = new FileInputStream(fileRef.file)) {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (activity.cancelled) {
                                throw new IOException("Import cancelled.");
                            }
                            messageDigest.update(buffer, 0, read);
                        }
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : messageDigest.digest()) {
                        hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
                    }
                    File dir = new File(activity.getFilesDir(), "documents");
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException(activity.getString(R.string.opds_error));
                    }
                    File documentFile = new File(dir, hex + "." + extension);
                    // Same storing and opening path as kind 0, but with opener mode 1 and the
                    // downloaded file as the source.
                    session = (DocumentSession) DialogMessages.moveAndOpen(fileRef.file, documentFile, new DocumentOpener(activity, extension, 1));
                    activity.showDocument(session, documentFile, FileNameUtil.displayName(fileRef.mimeType, extension), extension);
                    // the activity owns the session from here on
                    session = null;
                } catch (Exception | OutOfMemoryError e) {
                    // Every failure is reported as a bad file, but the original error stays as the
                    // cause, so the chain walk in kind 1 can still reach it.
                    activity.showError(new IOException(activity.getString(R.string.opds_bad_file), e));
                } finally {
                    if (session != null) {
                        session.close();
                    }
                    // The downloaded file is deleted in every case, whether or not it was moved
                    // and opened.
                    fileRef.file.delete();
                }
                return;
            }
            default: {
                PdfPageView view = (PdfPageView) this.target;
                LinkTarget linkTarget = (LinkTarget) this.payload;
                // The stored pending tap is cleared before the link is delivered.
                view.pendingTap = null;
                OpenResultConsumer linkListener = view.linkListener;
                if (linkListener != null) {
                    linkListener.accept(linkTarget);
                }
                // The hide task is posted 180 ms later, after the listener has run.
                view.postDelayed(view.hideTask, 180L);
                return;
            }
        }
    }
}
