/*
 * Holds a nearest-colour search result: the best distance so far and its index.
 */
package app;

final class NearestMatch
{

    NearestMatch()
    {
    }

    int bestDistance;
    int bestIndex;
}
