package com.prirarix.jump.bp;

/**
 * Settings of the running system; the system code starts every trace number.
 */
public class SystemConfig {

    /**
     * Trace numbers begin with this code; until it is set it is null.
     */
    private String systemCode;

    public String getSystemCode() {
        return this.systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }
}
