/*
 * Serializable record of one league under a sport, carrying its id, name, category id, sport and
 * model name. Only the name has a setter; the other fields stay null unless filled from outside
 * this class.
 */
package com.garlavo.android.sportsnet.bean.sport;

import java.io.Serializable;

public class League implements Serializable {

    private static final long serialVersionUID = -8834435790859885731L;

    /**
     * id
     */
    private String id;

    /**
     * name
     */
    private String name;

    /**
     * category_id
     */
    private String category_id;

    private String sport;

    /**
     * MODELNAME
     */
    private String MODELNAME;

    /**
     * @return id
     */
    public String getId() {

        return id;
    }

    public String getMODELNAME() {

        return MODELNAME;
    }

    /**
     * @return the name
     */
    public String getName() {

        return name;
    }

    /**
     * @return the category_id
     */
    public String getCategoryId() {

        return category_id;
    }

    /**
     * @return the sport
     */
    public String getSport() {

        return sport;
    }

    /**
     * Sport.getAllLeagues calls this on a freshly built League to make its synthetic "all leagues"
     * entry, so that entry has a name and nothing else.
     */
    public void setName(String name) {

        this.name = name;
    }
}
