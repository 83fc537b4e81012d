/*
 * One entry of local, target and money strings and a count, each with a getter and a setter. count
 * is boxed, so an entry without it gives null, and money stays text so a decimal keeps its exact
 * form.
 */
package com.talbeto.common.apis.entity;

public class TrackMapItem {
    private String local;
    private String target;
    private String money;
    private Integer count;

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
