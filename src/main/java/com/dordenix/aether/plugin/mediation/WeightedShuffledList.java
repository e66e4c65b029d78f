/*
 * Produces a random order of a list's items in which heavier items tend to come first, drawing
 * without replacement with chance proportional to weight.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WeightedShuffledList<T> {
    private final List<T> mInternalList;
    private final WeightFunc<T> mWeightFunc;
    private final Random mPRNG;

    public WeightedShuffledList(List<T> list, WeightFunc<T> weightFunc) {
        // Copied, so later changes to the caller's list do not affect shuffling.
        mInternalList = new ArrayList<>(list);
        mWeightFunc = weightFunc;
        mPRNG = new Random();
    }

    public List<T> shuffle() {
        List<T> L = new ArrayList<>(); // working copy
        List<T> R = new ArrayList<>(); // result
        double W = 0; // total weight of items left in list
        double w, n, r;

        // Only add items with a weight > 0
        for (T item : mInternalList) {
            w = mWeightFunc.weight(item);
            // Items weighing zero or less are left out of the result entirely.
            if (w > 0) {
                W += w;
                L.add(item);
            }
        }

        int size = L.size();
        while (R.size() < size) {
            // Example: A weighs 3 and B 1, so W is 4; a draw in [0,3) picks A, with chance 3/4,
            // then W is 1 and B follows. The weight function is called again below, so it must
            // return the same value each time.
            n = mPRNG.nextDouble() * W;
            w = 0;
            for (Iterator<T> i = L.iterator(); i.hasNext(); ) {
                T itm = i.next();
                r = mWeightFunc.weight(itm);
                if (n >= w && n < w + r) {
                    W -= r;
                    R.add(itm);
                    i.remove();
                    break;
                }
                w += r;
            }
        }
        return R;
    }

    public interface WeightFunc<T> {
        double weight(T item);
    }
}
