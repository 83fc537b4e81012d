/*
 * Reply of the red limit request: a set of limits and flags read through getters. The counts and
 * the dictionary flag are boxed, so a field missing from the reply stays null and must be checked
 * before unboxing. first_cpm and pay_limit stay as text, so a decimal keeps its exact digits until
 * a reader parses it.
 */
package com.talbeto.common.apis.entity;

public class RedLimitResult {
    /**
     * A decimal carried as text, the same form in which AppConfig stores its first CPM.
     */
    private String first_cpm;
    private Integer active_count;
    private Integer login_count;
    private Integer reg_count;
    private Integer key_count;
    private String pay_limit;
    private Boolean dictionary;
    private String young_game_prompt;
    /**
     * Kept as a raw string; the reader must parse any structure inside it.
     */
    private String track_map;

    public String getFirst_cpm() {
        return first_cpm;
    }

    public void setFirst_cpm(String first_cpm) {
        this.first_cpm = first_cpm;
    }

    public Integer getActive_count() {
        return active_count;
    }

    public void setActive_count(Integer active_count) {
        this.active_count = active_count;
    }

    public Integer getLogin_count() {
        return login_count;
    }

    public void setLogin_count(Integer login_count) {
        this.login_count = login_count;
    }

    public Integer getReg_count() {
        return reg_count;
    }

    public void setReg_count(Integer reg_count) {
        this.reg_count = reg_count;
    }

    public Integer getKey_count() {
        return key_count;
    }

    public void setKey_count(Integer key_count) {
        this.key_count = key_count;
    }

    public String getPay_limit() {
        return pay_limit;
    }

    public void setPay_limit(String pay_limit) {
        this.pay_limit = pay_limit;
    }

    public Boolean getDictionary() {
        return dictionary;
    }

    public void setDictionary(Boolean dictionary) {
        this.dictionary = dictionary;
    }

    public String getYoung_game_prompt() {
        return young_game_prompt;
    }

    public void setYoung_game_prompt(String young_game_prompt) {
        this.young_game_prompt = young_game_prompt;
    }

    public String getTrack_map() {
        return track_map;
    }

    public void setTrack_map(String track_map) {
        this.track_map = track_map;
    }
}
