/*
 * Word counts for one date string d, kept in eight long counters. totalWords adds all eight
 * counters. isSame compares the counters only, so two items for different dates with equal counts
 * count as the same.
 */
package com.cyvivan.apk.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WordsHistoryItem implements Serializable{
    /**
     * Date key; the no-arg constructor fills it as yyyy-MM-dd text, while the full constructor
     * takes it as given.
     */
    public String d;
    public long at;
    public long ao;
    public long ab;
    public long rt;
    public long rb;
    public long ib;
    public long dt;
    public long db;


    public WordsHistoryItem(String d,long at,long ao,long ab,long rt,long rb,long ib,long dt,long db) {
        this.d = d;
        this.at = at;
        this.ao= ao;
        this.ab= ab;
        this.rt= rt;
        this.rb= rb;
        this.ib= ib;
        this.dt= dt;
        this.db= db;
    }

    public WordsHistoryItem() {

        // Formats today as yyyy-MM-dd in the device's default time zone and locale; every counter
        // then starts at 0.
        this.d = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        this.db = 0L;
        this.dt= 0L;
        this.ib= 0L;
        this.rb= 0L;
        this.rt= 0L;
        this.ab= 0L;
        this.ao= 0L;
        this.at= 0L;
    }

    public String getD() {
        return d;
    }

    public long getAt() {
        return at;
    }

    public long getAo() {
        return ao;
    }

    public long getAb() {
        return ab;
    }

    public long getRt() {
        return rt;
    }

    public long getRb() {
        return rb;
    }

    public long getIb() {
        return ib;
    }

    public long getDt() {
        return dt;
    }

    public long getDb() {
        return db;
    }

    /**
     * Sum of all eight counters, e.g. at 10 and db 5 with the rest 0 gives 15.
     */
    public long totalWords() {
        return this.at + this.ao + this.ab + this.rt + this.rb +
                this.ib + this.dt + this.db;
    }

    /**
     * item是否和当前item一致
     */
    public Boolean isSame(WordsHistoryItem item) {
        // A null item throws NullPointerException at the first getter call; d is never compared.
        if (
            this.at == item.getAt()   &&
            this.ao == item.getAo()   &&
            this.ab == item.getAb()   &&
            this.rt == item.getRt()   &&
            this.rb == item.getRb()   &&
            this.ib == item.getIb()   &&
            this.dt == item.getDt()   &&
            this.db == item.getDb()
        ) {
            return true;
        }
        return false;
    }

    public void setD(String d) {
        this.d = d;
    }

    public void setAt(long at) {
        this.at = at;
    }

    public void setAo(long ao) {
        this.ao = ao;
    }

    public void setAb(long ab) {
        this.ab = ab;
    }

    public void setRt(long rt) {
        this.rt = rt;
    }

    public void setRb(long rb) {
        this.rb = rb;
    }

    public void setIb(long ib) {
        this.ib = ib;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public void setDb(long db) {
        this.db = db;
    }
}
