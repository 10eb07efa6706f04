/*
 * Static helpers that return the median or the mode of a list of Float values.
 */
package com.prirorel.FHIRMessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class ModeMedian {

    public static Float findMedian(ArrayList<Float> numArray) {
        int totalElements = numArray.size();
        Float[] a = numArray.toArray(new Float[totalElements]);
        // Sorting a copied array leaves the caller's list in its original order.
        Arrays.sort(a);
        float median = 0;
        // With an even count the two middle values are averaged, so [3,1,4,2] sorts to [1,2,3,4]
        // and gives (2+3)/2 = 2.5; an empty list throws on a[0].
        if (totalElements % 2 == 0)
            median = (a[totalElements / 2] + a[totalElements / 2 - 1]) / 2;
        else
            median = a[totalElements / 2];

        return median;
    }

    public static Float findMode(ArrayList<Float> numArray) {

        float maxValue = 0;
        int maxCount = 0;
        int i, j;
        for (i = 0; i < numArray.size(); ++i) {
            int count = 0;
            for (j = 0; j < numArray.size(); ++j) {
                if (Objects.equals(numArray.get(j), numArray.get(i)))
                    ++count;
            }

            // Strict > keeps the earliest value among ties, so [2,5,5,2] returns 2; an empty list
            // returns 0.
            if (count > maxCount) {
                maxCount = count;
                maxValue = numArray.get(i);
            }
        }
        return maxValue;
    }
}
