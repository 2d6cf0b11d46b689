/*
 * Picks a random subset of a list's elements without repeating a position, using one Random seeded
 * from the clock when the class loads.
 */
package cn.zenrevik.base.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RandomUtils {

    private static final Random random = new Random(System.currentTimeMillis());

    public static <T> List<T> getRandomList(List<T> totalList, int outCount) {
        // Asking for more than the list holds throws; equal values at different positions can both
        // appear, since positions, not values, are tracked.
        if (outCount > totalList.size()) {
            throw new RuntimeException("outCount should be not more than totalCount");
        }

        List<T> list = new ArrayList<>();
        Set<Integer> hashSet = new HashSet<>();
        // Positions are drawn until outCount distinct ones are found, so the result follows draw
        // order; an outCount of 0 or less returns an empty list.
        while (list.size() < outCount) {
            int rand = random.nextInt(totalList.size());
            if (!hashSet.contains(rand)) {
                list.add(totalList.get(rand));
                hashSet.add(rand);
            }
        }

        return list;
    }
}
