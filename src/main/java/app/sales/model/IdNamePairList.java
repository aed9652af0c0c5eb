/*
 * ArrayList of IdNamePair with lookup by numeric id.
 */
package app.sales.model;

import java.util.ArrayList;

public class IdNamePairList extends ArrayList<IdNamePair> {

    public IdNamePairList(){
        super();
    }

    /**
     * Scans from the start and returns the index of the first pair whose id equals id, or -1 when
     * none matches; findById turns -1 into null.
     */
    public int indexOfId(Integer id) {
        for(int i=0; i<size(); i++) {
            if(get(i).getNumericId().equals(id))
                return i;
        }
        return -1;
    }

    public IdNamePair findById(Integer id) {
        int idx = indexOfId(id);
        if(idx >= 0) {
            return get(idx);
        } else {
            return null;
        }
    }
}
