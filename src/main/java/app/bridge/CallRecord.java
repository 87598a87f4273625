/*
 * Immutable value that holds a phone number and a call time in milliseconds, and is equal to
 * another only when both fields match.
 */
package app.bridge;

public final class CallRecord {
    public final String phone;
    public final long callTimeMillis;

    public CallRecord(String phone, long callTimeMillis) {
        this.phone = phone;
        this.callTimeMillis = callTimeMillis;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CallRecord)) return false;
        CallRecord call = (CallRecord) other;
        // Both equals and hashCode call methods on phone, so a null phone here throws
        // NullPointerException.
        return phone.equals(call.phone) && callTimeMillis == call.callTimeMillis;
    }

    @Override public int hashCode() {
        return phone.hashCode() * 31 + Long.hashCode(callTimeMillis);
    }

    @Override public String toString() {
        return "Call(phone=" + phone + ", at=" + callTimeMillis + ")";
    }
}
