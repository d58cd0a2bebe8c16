/*
 * Strategy deciding whether two objects match, returning true when they do.
 */
package solar.util;

interface ssLinkedListComparator {
   boolean compare(Object o1, Object o2);
}
