/*
 * IOException subtype with no message or fields, told apart only by its type.
 */
package app.reader;

import java.io.IOException;

public final class ReaderIOException extends IOException {}
