// Stand-in for YACL's config serializer: reads and writes a config instance's stored fields.
package dev.isxander.yacl3.config.v2.api;

public interface ConfigSerializer<T> {
    /**
     * Fills the given fresh instance from the file. Returns false if there is no file (the
     * instance keeps its initial values); throws if the file can't be read or parsed.
     */
    boolean load(T fresh);

    void save(T instance);
}
