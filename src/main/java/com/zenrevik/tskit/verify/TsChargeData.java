/*
 * Pairs the action string sent as the query's action parameter with the charge bean whose chapters
 * get checked.
 */
package com.zenrevik.tskit.verify;

public class TsChargeData {
    private String action;
    public AbstractChargeBean charge;

    public TsChargeData(String action, AbstractChargeBean charge) {
        this.action = action;
        this.charge = charge;
    }

    public String getAction() {
        return action;
    }
}
