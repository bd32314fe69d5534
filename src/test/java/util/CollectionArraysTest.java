/*
 * Checks both forms of CollectionArraysKt.toArrayPortable: the elements copied are the ones the
 * iterator yields, whatever size() claims. LyingCollection supplies a declared size that differs
 * from its real contents. The one-argument form returns an Object array fitted to what was
 * iterated, and every empty result is the same instance. The array form fills the given array when
 * it is large enough and writes null after the last element; otherwise it allocates a new array of
 * the same component type.
 */
package util;

import org.junit.Test;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class CollectionArraysTest {
    /**
     * A collection whose size() says one thing while its iterator yields another, as a
     * collection changed by another thread can.
     */
    private static LyingCollection<Object> lying(final int declaredSize, final Object... elements) {
        // size() returns declaredSize, which is independent of how many elements the iterator
        // yields.
        return new LyingCollection<>(declaredSize, Arrays.asList(elements));
    }

    /**
     * Only iterator() and size() are overridden, so AbstractCollection methods that walk the
     * iterator see the real elements, while those that call size() see declaredSize.
     */
    private static class LyingCollection<E> extends AbstractCollection<E> {
        private final int declaredSize;
        private final List<E> elements;

        LyingCollection(int declaredSize, List<E> elements) {
            this.declaredSize = declaredSize;
            this.elements = elements;
        }

        @Override
        public Iterator<E> iterator() {
            return elements.iterator();
        }

        @Override
        public int size() {
            return declaredSize;
        }
    }

    @Test
    public void copiesExactlyWhatIsIterated() {
        assertArrayEquals(new Object[]{"a", "b"}, CollectionArraysKt.toArrayPortable(Arrays.asList("a", "b")));
        // More elements than declared: the array grows; fewer: it is trimmed.
        assertArrayEquals(new Object[]{1, 2, 3, 4}, CollectionArraysKt.toArrayPortable(lying(2, 1, 2, 3, 4)));
        assertArrayEquals(new Object[]{1}, CollectionArraysKt.toArrayPortable(lying(3, 1)));
        // An empty collection that claims two elements returns the very same array as an empty
        // list, so the empty result is a shared instance.
        assertSame(CollectionArraysKt.toArrayPortable(Collections.emptyList()),
                CollectionArraysKt.toArrayPortable(lying(2)));
    }

    @Test
    public void fillsTheGivenArrayWhenItIsLargeEnough() {
        Object[] target = {"x", "x", "x"};
        // A three-slot array holding one element is filled in place, and that same array is
        // returned.
        assertSame(target, CollectionArraysKt.toArrayPortable(new ArrayList<Object>(Arrays.asList("a")), target));
        assertEquals("a", target[0]);
        // The null after the last element marks the end.
        assertNull(target[1]);
        // Slots after the terminating null are left as they were.
        assertEquals("x", target[2]);

        Object[] empty = {"x", "x"};
        // For an empty collection, slot 0 still becomes null although nothing is copied.
        CollectionArraysKt.toArrayPortable(Collections.emptyList(), empty);
        assertNull(empty[0]);
    }

    @Test
    public void makesANewArrayOfTheSameTypeWhenTooSmall() {
        String[] small = new String[1];
        // The cast passes a String[] through the Object[] parameter; the result must still be a
        // String[].
        Object[] result = CollectionArraysKt.toArrayPortable(Arrays.asList("a", "b"), (Object[]) small);
        assertEquals(String[].class, result.getClass());
        assertArrayEquals(new Object[]{"a", "b"}, result);
        // Growth keeps the type when the collection yields more than it declared.
        Object[] grown = CollectionArraysKt.toArrayPortable(lying(2, "a", "b", "c"), (Object[]) new String[0]);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new Object[]{"a", "b", "c"}, grown);
    }
}
