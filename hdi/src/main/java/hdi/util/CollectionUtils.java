/*
 * Static helpers that add to collections while skipping nulls, take a case-insensitive set
 * difference, build a shortened display string from a collection, and attach a code entity with
 * its modifiers to a service line's entity list.
 */
package hdi.util;

import hdi.codeent.CodeEntity;
import hdi.model.ServiceLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CollectionUtils {
    public static void addLineCodeEnt(ServiceLine line, List<CodeEntity> codeEntities, CodeEntity codeEntity) {
        if (codeEntity == null)
            return;
        // The entity gets the line, then goes into the list, with its modifiers right after it.
        codeEntity.line(line);
        codeEntities.add(codeEntity);
        if (codeEntity.modifiers() != null) {
            codeEntities.addAll(codeEntity.modifiers());
        }
    }

    public static <T> void addIfNotNull(Collection<T> accumulator, T entity) {
        if (entity != null) {
            accumulator.add(entity);
        }
    }

    public static <T> void addIfNotNull(Collection<T> accumulator, Collection<T> list) {
        if (list != null) {
            accumulator.addAll(list);
        }
    }

    public static Set<String> caseInsensitiveDiff(Set<String> set1, Set<String> set2) {
        Set<String> lowerCaseSet2 = set2.stream().map(String::toLowerCase).collect(Collectors.toSet());
        // Entries of set1 that differ only in case collapse into one, the first one met.
        Set<String> diff = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String i : set1) {
            if (!lowerCaseSet2.contains(i.toLowerCase())) {
                diff.add(i);
            }
        }
        return diff;
    }

    public static String firstNToString(Collection<?> lst, int n, String delim) {
        StringBuilder buf = new StringBuilder();
        int i = 0;
        for (Object item : lst) {
            if (i >= n)
                break;
            if (i > 0)
                buf.append(delim);
            buf.append(item.toString());
            i++;
        }
        // Adds a trailing marker when items were cut off; for example [a, b, c] with n 2 and delim
        // "," gives "a,b, ... ", and n 0 gives just " ... ".
        if (n < lst.size()) {
            if (!buf.isEmpty())
                buf.append(delim);
            buf.append(" ... ");
        }
        return buf.toString();
    }

   /**
    * A new list is made when the given one is null, so callers must keep the returned list.
    */
   public static <T> List<T> addWithInit(List<T> list, T obj) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(obj);
        return list;
    }
}
