/*
 * Holds a dictionary size that copy validates before duplicating it.
 */
package extractor;

public final class DictionarySizeConfig {
    public long dictionarySize;

    public DictionarySizeConfig() {
    }

    /**
     * Zero or negative sizes throw IllegalArgumentException, so a freshly built config, whose size
     * is 0, cannot be copied until a positive size is set.
     */
    public DictionarySizeConfig copy() {
        if (this.dictionarySize <= 0) {
            throw new IllegalArgumentException("maxDictionarySize must be > 0, was " + this.dictionarySize);
        } else {
            DictionarySizeConfig config = new DictionarySizeConfig();
            config.dictionarySize = this.dictionarySize;
            return config;
        }
    }
}
