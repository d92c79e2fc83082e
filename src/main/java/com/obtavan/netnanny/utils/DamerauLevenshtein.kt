/*
 * Computes the edit distance between two character sequences with a full dynamic-programming
 * table. Insertions, deletions, substitutions and swaps of two adjacent characters each cost 1; in
 * this restricted form, no substring is edited more than once.
 */
package com.obtavan.netnanny.utils

/**
 * Calculate Damerau-Levenshtein distance metric
 *
 * @return Damerau-Levenshtein distance
 */
fun CharSequence.damerauLevenshteinDistance(target: CharSequence?): Int {
    if (target == null) {
        throw IllegalArgumentException("Parameter must not be null")
    }
    val inputLength = this.length
    val targetLength = target.length
    if (inputLength == 0) {
        return targetLength
    }
    if (targetLength == 0) {
        return inputLength
    }
    val len0 = inputLength + 1
    val len1 = targetLength + 1

    // the array of distances
    val dist = Array(len0) { IntArray(len1) }
    // The first column and first row hold the cost of deleting or inserting every character of a
    // prefix.
    for (i in 0 until len0) {
        dist[i][0] = i
    }
    for (j in 0 until len1) {
        dist[0][j] = j
    }

    for (i in 1 until len0) {
        for (j in 1 until len1) {
            val cost = if (this[i - 1] == target[j - 1]) 0 else 1
            dist[i][j] = Math.min(Math.min(dist[i - 1][j] + 1, dist[i][j - 1] + 1), dist[i - 1][j - 1] + cost)
            // transposition of two adjacent characters
            if (i > 1 && j > 1 && this[i - 1] == target[j - 2] && this[i - 2] == target[j - 1]) {
                // For "ab" against "ba", the three-way minimum at dist[2][2] is 2, and the swap
                // check gives dist[0][0] + 1 = 1, so the result is 1.
                dist[i][j] = Math.min(dist[i][j], dist[i - 2][j - 2] + cost)
            }
        }
    }

    return dist[inputLength][targetLength]
}
