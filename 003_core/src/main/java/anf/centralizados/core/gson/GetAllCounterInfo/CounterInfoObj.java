/*
 * Plain data holder pairing an alias with two int counters, pinCounter and pukCounter, read and
 * written only through getters and setters.
 */
package anf.centralizados.core.gson.GetAllCounterInfo;

public class CounterInfoObj {

    private String alias;
    private int pinCounter;
    private int pukCounter;

    /**
     * Leaves alias null and both counters at 0 until the setters fill them.
     */
    public CounterInfoObj() {
    }

    public CounterInfoObj(String alias, int pinCounter, int pukCounter) {
        this.alias = alias;
        this.pinCounter = pinCounter;
        this.pukCounter = pukCounter;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getPinCounter() {
        return pinCounter;
    }

    public void setPinCounter(int pinCounter) {
        this.pinCounter = pinCounter;
    }

    public int getPukCounter() {
        return pukCounter;
    }

    public void setPukCounter(int pukCounter) {
        this.pukCounter = pukCounter;
    }

}
