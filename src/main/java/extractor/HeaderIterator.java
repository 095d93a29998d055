/*
 * Walks a RarArchive's headers by storing each fetched header in the archive's current field.
 * hasNext advances the archive itself, so calling it twice skips a header, and next without
 * hasNext returns the header already stored.
 */
package extractor;

import com.github.junrar.rarfile.FileHeader;

import java.util.Iterator;

public final class HeaderIterator implements Iterator {
    public final RarArchive owner;

    public HeaderIterator(RarArchive owner) {
        this.owner = owner;
    }

    @Override
    public final boolean hasNext() {
        final RarArchive owner = this.owner;
        owner.current = owner.nextHeader();
        return owner.current != null;
    }

    @Override
    public final Object next() {
        final FileHeader current = this.owner.current;
        if (current != null) {
            return current;
        }
        return this.owner.nextHeader();
    }
}
