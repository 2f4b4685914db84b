/*
 * Reshuffles a play queue between cycles so that none of the items that ended the last cycle can
 * open the next one.
 */
package com.quadanex.covery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class Rotation {
  // The last `held` items never start the next cycle: the head is drawn from the others.
  static <T> void nextCycle(List<T> q, Random rnd) {
    int n = q.size();
    // For n = 10, held is 5. The five earlier items are shuffled to form the new head, and the
    // last five are shuffled into the tail. For n = 1, held is 0 and the list is left
    // unchanged.
    int held = Math.min(n / 2, 12);
    if (held == 0) return;
    List<T> earlier = new ArrayList<>(q.subList(0, n - held));
    Collections.shuffle(earlier, rnd);
    List<T> next = new ArrayList<>(earlier.subList(held, earlier.size()));
    next.addAll(q.subList(n - held, n));
    Collections.shuffle(next, rnd);
    q.clear();
    q.addAll(earlier.subList(0, held));
    q.addAll(next);
  }
}
