/*
 * Plain data holder for one ad source's settings. Equality, hashing and toString use only id,
 * while compareTo orders by weight, lowest first.
 */
package com.fennelin.ecom.mads;

public class AdRation implements Comparable {
    private int id;
    private int weight = 0;
    /**
     * key and both charge ids start as empty strings, not null, whereas name, adId and publisherId
     * start null.
     */
    private String key = "";
    private String chargeId = "";
    private String chargeId2 = "";
    private boolean active;
    private String name;
    private String adId;
    private String publisherId;
    private boolean autoAdjust = true;

    public void setChargeId2(String chargeId2) {
        this.chargeId2 = chargeId2;
    }

    public String getChargeId2() {
        return this.chargeId2;
    }

    /**
     * The config's "al" flag.
     */
    public void setAutoAdjust(boolean autoAdjust) {
        this.autoAdjust = autoAdjust;
    }

    /**
     * Returns the autoAdjust flag rather than checking any other field, so it is true until
     * setAutoAdjust(false) is called.
     */
    public boolean isValid() {
        return this.autoAdjust;
    }

    public int getId() {
        return this.id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getWeight() {
        return this.weight;
    }
    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getKey() {
        return this.key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    public String getChargeId() {
        return this.chargeId;
    }
    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public boolean isActive() {
        return this.active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getAdId() {
        return adId;
    }
    public void setAdId(String adId) {
        this.adId = adId;
    }
    /**
     * Reduces to 31 + id, so id 4 gives 35. This stays consistent with equals, which also compares
     * only id.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + this.id;
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AdRation o = (AdRation) obj;
        if (this.id != o.id)
            return false;
        return true;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    /**
     * Three-way comparison that returns -1, 0 or 1 without subtracting, so extreme int values
     * cannot overflow. For example, weights 3 and 5 give -1.
     */
    private int compare(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    public int compareByWeight(AdRation another) {
        return compare(this.weight, another.getWeight());
    }

    @Override
    public String toString() {
        return id + "";
    }

    /**
     * Casts without checking the type, so an argument that is not an AdRation throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {

        return compareByWeight((AdRation) another);
    }

}
