// Stand-in for YACL's option controller: how an option's widget turns input into a value.
package dev.isxander.yacl3.api;

public interface Controller<T> {
    /** A text field: the value that typing the text leaves in the field. */
    default T typed(String text) {
        throw new UnsupportedOperationException("not a text field");
    }

    /** A tick box: the value after a click. */
    default T toggled(T current) {
        throw new UnsupportedOperationException("not a tick box");
    }
}
