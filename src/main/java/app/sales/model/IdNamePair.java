/*
 * Pairs a nullable numeric id with a label that also serves as its display text.
 */
package app.sales.model;

import java.util.Objects;

public class IdNamePair {

    private Integer numericId;
    private String label;

    public IdNamePair(Integer numericId, String label){
        this.numericId = numericId;
        this.label = label;
    }

    public Integer getNumericId() {
        return numericId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Equal when the labels match ignoring case and the ids are equal, with two null ids counting
     * as equal; "Cash" with id 3 equals "CASH" with id 3.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof IdNamePair) {
            IdNamePair on = (IdNamePair) other;
            if(on.getLabel().equalsIgnoreCase(label) && Objects.equals(on.getNumericId(), numericId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return label;
    }
}
