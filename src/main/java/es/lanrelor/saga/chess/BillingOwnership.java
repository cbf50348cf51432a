/*
 * Holds an immutable snapshot of owned and pending product IDs, keeping only IDs that match a
 * fixed pattern in sorted, read-only sets. adding builds a new instance instead of changing this
 * one, moving acknowledged IDs from pending to owned.
 */
package es.lanrelor.saga.chess;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Estado local de compras: productos comprados y productos pendientes.
 */
public final class BillingOwnership {
    /**
     * Matches either bundle name, or a prefix plus 1 to 64 lowercase letters, digits or
     * underscores; "coleccion_a1" matches but "coleccion_" does not.
     */
    private static final String PRODUCT_PATTERN =
            "(?:gaia_completo|todo_gaia|coleccion_[a-z0-9_]{1,64}|temporada_[a-z0-9_]{1,64})";

    public final SortedSet<String> products;
    public final SortedSet<String> pendingProducts;

    public static boolean valid(String product) {
        return product != null && product.matches(PRODUCT_PATTERN);
    }

    private static SortedSet<String> filtered(Collection<String> values) {
        TreeSet<String> clean = new TreeSet<>();
        // Invalid IDs and nulls are dropped without error, and duplicates collapse in the set.
        for (String value : values) {
            if (valid(value)) clean.add(value);
        }
        return Collections.unmodifiableSortedSet(clean);
    }

    public BillingOwnership(Collection<String> owned, Collection<String> pending) {
        this.products = filtered(owned);
        this.pendingProducts = filtered(pending);
    }

    public boolean completo() {
        return products.contains("gaia_completo") || products.contains("todo_gaia");
    }

    public boolean owns(String product) {
        return products.contains(product);
    }

    /** Devuelve una copia con los productos dados como comprados y ya no pendientes. */
    public BillingOwnership adding(Collection<String> acknowledged) {
        TreeSet<String> nextOwned = new TreeSet<>(products);
        nextOwned.addAll(acknowledged);
        TreeSet<String> nextPending = new TreeSet<>(pendingProducts);
        nextPending.removeAll(acknowledged);
        // Acknowledged IDs pass through the constructor's filter, so invalid ones never become
        // owned.
        return new BillingOwnership(nextOwned, nextPending);
    }
}
