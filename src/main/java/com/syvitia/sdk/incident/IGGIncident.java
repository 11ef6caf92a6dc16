/*
 * Holds one incident's title, description and type, fixed at construction; IGGIncidentCollector
 * requires each to be non-empty before sending it.
 */
package com.syvitia.sdk.incident;

/**
 * An incident the player reports: its title, description and type.
 */
public class IGGIncident {

    private final String title;
    private final String description;
    private final String type;

    public IGGIncident(String title, String description, String type) {
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }
}
