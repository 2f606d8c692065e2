package fr.zaldevex.time;

/**
 * An NTP server response, ordered by round trip delay.
 */
public class NTPResponse implements Comparable<NTPResponse> {
    public long t21, t34;
    /**
     * Offset between local time and ntp server time
     */
    public long offset;
    /**
     * Round trip delay to the NTP server
     */
    public long roundTrip;

    /**
     * The constructor never sets this, so it stays 0.0 until assigned.
     */
    public double weight;

    public NTPResponse(long t21, long t34, long rt, long offset) {
        this.t21 = t21;
        this.t34 = t34;
        this.roundTrip = rt;
        this.offset = offset;
    }

    /**
     * Shorter round trip first; a null response sorts after this one.
     */
    @Override
    public int compareTo(NTPResponse another) {
        // Starts at -1 so a null argument sorts after this response. Equal round trips compare as
        // 0.
        int result = -1;
        if (another != null) {
            if (roundTrip > another.roundTrip) {
                result = 1;
            } else if (roundTrip == another.roundTrip) {
                result = 0;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder();
        bld.append(super.toString()).
                append(" rt=").append(roundTrip).
                append(" offset=").append(offset).
                append(" t21=").append(t21).append(" t34=").append(t34).
                append(" weight=").append(weight);
        return bld.toString();
    }

}
