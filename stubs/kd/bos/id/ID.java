/* Stand-in for the host platform's id generator: one global sequence, starting far above example ids. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000L);

    public static long[] genLongIds(int count) {
        long first = NEXT.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = first + i;
        return ids;
    }
}
