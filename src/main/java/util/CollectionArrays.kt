package util

private val EMPTY = arrayOfNulls<Any>(0)

// Largest array size used when a collection yields more elements than it declared
private const val MAX_ARRAY_SIZE = 2147483645

/**
 * The array is exactly as long as the number of elements iterated, even when that differs from
 * size. An empty result returns one shared zero-length array.
 */
fun Collection<*>.toArrayPortable(): Array<Any?> {
    val size = size
    if (size == 0) {
        return EMPTY
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        return EMPTY
    }
    var curIndex = 0
    // copy if array to small, copy if the array is to large
    var result = arrayOfNulls<Any>(size)
    while (true) {
        result[curIndex++] = iterator.next()
        if (curIndex >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // larger collection than expected
            var newSize = ((curIndex * 3) + 1) ushr 1
            // Growth is by half: 10 becomes 15. If that sum wraps past the int range, the size
            // jumps once to MAX_ARRAY_SIZE, then throws.
            if (newSize <= curIndex) {
                if (curIndex >= MAX_ARRAY_SIZE) {
                    throw OutOfMemoryError()
                }
                newSize = MAX_ARRAY_SIZE
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // smaller collection than expected
            return result.copyOf(curIndex)
        }
    }
}

fun Collection<*>.toArrayPortable(array: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        // The first slot is nulled to mark that no elements follow.
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    var curIndex = 0
    // copy if array to small, copy if the array is to large
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array::class.java.componentType, size) as Array<Any?>
    while (true) {
        result[curIndex++] = iterator.next()
        if (curIndex >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // larger collection than expected
            var newSize = ((curIndex * 3) + 1) ushr 1
            if (newSize <= curIndex) {
                if (curIndex >= MAX_ARRAY_SIZE) {
                    throw OutOfMemoryError()
                }
                newSize = MAX_ARRAY_SIZE
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // smaller collection than expected
            return if (result === array) {
                // Reached only when the caller's array had spare room; the null after the last
                // element marks where they end.
                array[curIndex] = null
                array
            } else {
                result.copyOf(curIndex)
            }
        }
    }
}
