/*
 * Declares lookup of context elements by key, plus two empty marker interfaces.
 */
package app.context;

/**
 * A context that looks up its elements by key.
 */
public interface ContextHolder {
    ContextElement get(ContextElement key);

    interface ContextKey {
    }

    interface ContextElement {
    }
}
