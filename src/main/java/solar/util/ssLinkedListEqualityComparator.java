/*
 * Matches two objects with equals on the first, which must be non-null.
 */
package solar.util;

class ssLinkedListEqualityComparator 
  implements ssLinkedListComparator
{
   public boolean compare(Object o1, Object o2) {
      return o1.equals(o2);
   }
}
