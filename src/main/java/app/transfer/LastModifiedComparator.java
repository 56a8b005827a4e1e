/*
 * Compares two File objects by lastModified, with the arguments swapped so that later times sort
 * first; a missing file reports 0 and sorts last.
 */
package app.transfer;

import java.io.File;
import java.util.Comparator;

// Orders files newest first.
public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        File second = (File)b;
        Long secondTime = second.lastModified();
        Long firstTime = ((File)a).lastModified();
        return secondTime == firstTime ? 0 : ((Comparable)secondTime).compareTo(firstTime);
    }
}
