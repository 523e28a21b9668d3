/*
 * Groups five integers, value, length, distance, base and extra, which the constructor sets
 * together and which stay mutable afterwards.
 */
package unnamed;

final class CodeEntry
{

    int value;
    int length;
    int distance;
    int base;
    int extra;

    CodeEntry(int value, int length, int distance, int base, int extra)
    {
        this.value = value;
        this.length = length;
        this.distance = distance;
        this.base = base;
        this.extra = extra;
    }
}
