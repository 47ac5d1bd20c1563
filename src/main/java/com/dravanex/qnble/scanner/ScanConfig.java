package com.dravanex.qnble.scanner;

/**
 * Settings shared by the scanner and the connections: how long a connection may take to come up.
 */
public class ScanConfig {

    /**
     * Connect time used when none is set, in milliseconds.
     */
    public static final long DEFAULT_CONNECT_OUT_TIME = 10 * 1000;

    private final long connectOutTime;

    private ScanConfig(Builder builder) {
        this.connectOutTime = builder.connectOutTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Milliseconds a connection may take before it is given up; 0 or less waits for ever.
     */
    public long getConnectOutTime() {
        return connectOutTime;
    }

    public static class Builder {
        private long connectOutTime = DEFAULT_CONNECT_OUT_TIME;

        public Builder connectOutTime(long connectOutTime) {
            this.connectOutTime = connectOutTime;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
