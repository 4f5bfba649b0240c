/*
 * Realm-persisted record of a player's nickname, win count, and string-valued sub, plays, level
 * and title, keyed by msisdn.
 */
package com.belvafen.circle.app.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TopPlayerDetails extends RealmObject {
    /**
     * Realm keeps msisdn unique, so inserting a second object with the same msisdn fails unless an
     * update-style copy such as copyToRealmOrUpdate is used.
     */
    @PrimaryKey
    private String msisdn;
    private String nickname;
    /**
     * won is a nullable Integer, so an unset value reads back as null rather than 0.
     */
    private Integer won;
    private String sub;
    private String plays;
    private String level;
    private String title;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Integer getWon() {
        return won;
    }

    public void setWon(Integer won) {
        this.won = won;
    }
    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }
    public String getPlays() {
        return plays;
    }

    public void setPlays(String plays) {
        this.plays = plays;
    }


    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
